/*
 * Builds ConnectionOptions, starting from a 10_000 timeout, a retry limit of 3 and a 1_000 ms
 * starting wait. Without an explicit strategy, each wait is 1000 ms longer than the last.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

public class ConnectionOptionsBuilder {

    private int timeout;
    private int retryLimit;
    private ConnectionOptions.RetryWaitStrategy retryWaitStrategy;
    private int retryWaitMilliSeconds;

    public ConnectionOptionsBuilder() {
        this.timeout = 10_000;
        this.retryLimit = 3;
        this.retryWaitMilliSeconds = 1_000;
    }

    public ConnectionOptionsBuilder setTimeout(int milliSeconds) {
        timeout = milliSeconds;
        return this;
    }

    public ConnectionOptionsBuilder setRetryLimit(int limit) {
        retryLimit = limit;
        return this;
    }

    public ConnectionOptionsBuilder setRetryWaitMilliSeconds(int waitMilliSeconds) {
        // This value is only checked in build; zero or less makes build throw
        // IllegalArgumentException.
        retryWaitMilliSeconds = waitMilliSeconds;
        return this;
    }
    public ConnectionOptionsBuilder setRetryWaitStrategy(
            ConnectionOptions.RetryWaitStrategy retryWaitStrategy) {
        this.retryWaitStrategy = retryWaitStrategy;
        return this;
    }

    public ConnectionOptionsBuilder setIncrementingFromLimitWaitStrategy() {
        retryWaitStrategy = getIncrementingFromLimitWaitStrategy();
        return this;
    }

    public ConnectionOptionsBuilder setConstantWaitStrategy() {
        // The constant strategy repeats the starting wait, for example 1000 ms before every
        // attempt.
        retryWaitStrategy = (i) -> i;
        return this;
    }

    public ConnectionOptions build() {
        ConnectionOptions.RetryWaitStrategy defaultWaitStrategy = getDefaultWaitStrategy();
        // A strategy set to null through setRetryWaitStrategy also falls back to the incrementing
        // default.
        ConnectionOptions.RetryWaitStrategy strategy = retryWaitStrategy != null ? retryWaitStrategy : defaultWaitStrategy;
        return new ConnectionOptions(timeout, retryLimit, retryWaitMilliSeconds, strategy);
    }

    private ConnectionOptions.RetryWaitStrategy getDefaultWaitStrategy() {
        return getIncrementingFromLimitWaitStrategy();
    }

    private ConnectionOptions.RetryWaitStrategy getIncrementingFromLimitWaitStrategy() {
        // The strategy never returns null, so only the retry limit ends the reconnect loop. For
        // example, 1000 becomes 2000 and then 3000.
        return (int lastSleepTime) ->
            lastSleepTime + 1000;
    }
}
