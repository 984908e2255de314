/*
 * Holds the settings for connecting and reconnecting: the timeout, how many failed reconnect
 * attempts are allowed, the starting wait, and the strategy that turns each wait into the next
 * one.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

public class ConnectionOptions {

    public final int timeout;
    public final int retryLimit;
    public final int retryWaitMilliSeconds;
    public final RetryWaitStrategy retryWaitStrategy;

    public ConnectionOptions(int timeoutMilliSeconds, int retryLimit, int retryWaitMilliSeconds,
                             RetryWaitStrategy retryWaitStrategy) {
        this.timeout = timeoutMilliSeconds;
        this.retryLimit = retryLimit;
        // A wait of zero or less is rejected with IllegalArgumentException; timeout and retryLimit
        // are not checked.
        if(retryWaitMilliSeconds <= 0) {
            throw new IllegalArgumentException("Retry wait seconds should be above zero");
        }
        this.retryWaitMilliSeconds = retryWaitMilliSeconds;
        this.retryWaitStrategy = retryWaitStrategy;
    }

    @FunctionalInterface
    interface RetryWaitStrategy {
        /**
         * @param lastRetryWaitTimeMilliSeconds the previous wait time
         * @return the next wait time, or null to stop retrying
         */
        Integer nextRetryWaitTime(int lastRetryWaitTimeMilliSeconds);
    }
}
