package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.cpbluetoothandroid.logging.IBluetoothDebugLog;

/**
 * The implementation of a TorqueWrench live stream parser.
 *
 * NOTE: You MUST dispose when you have finished using it
 * to stop the internal threading
 */
public class TorqueLiveStreamParser implements ITorqueWrenchMessageConsumer<TorqueLiveStreamResponse>, Disposable {

    private final ReadInitialResponseParser m_initialResponseParser = new ReadInitialResponseParser(); //Ok and Target received
    private final TargetResponseParser m_targetResponseParser = new TargetResponseParser();  // Target response
    private final TorqueResultResponseParser m_liveStreamParser = new TorqueResultResponseParser();
    private final TorqueFinalResultResponseParser m_finalResultParser = new TorqueFinalResultResponseParser();

    private TorqueWrenchMessageListener.ErrorHandler m_errorHandler = null;

    private final Queue<Message> m_messageQueue = new ArrayDeque<>();
    private final StringBuilder m_buffer = new StringBuilder();

    /** Threading lock for adding/removing individual messages to/from the message queue */
    private final Object m_lock = new Object();

    /** Set once dispose() has been called */
    private volatile boolean m_isDisposed = false;

    private class Message {

        private UUID id;
        private String message;

        Message(String message)
        {
            this.id = UUID.randomUUID();
            this.message = message;
        }

        @Override
        public String toString() {
            String msg = "Id: "+ id.toString()+" \n";
            msg += " Message: "+message;
            return msg;
        }
    }

    /** The thread used for parsing the message queue */
    private Thread m_messageParseThread = new Thread(() -> {

        // The interrupt flag is checked only between sleeps; an interrupt during sleep ends the
        // thread through the catch below instead.
        while (!this.m_messageParseThread.isInterrupted())                   // Continue running the loop until the thread is interrupted
        {
            try {
                Thread.sleep(100);                                    // 10 times a second.

            } catch (InterruptedException e) {

                logError(e, "Thread was interrupted while sleeping");
                return;
            }

            Message message;
            // Polling happens under the same lock that parseBuffer holds while enqueueing, so
            // ArrayDeque is never touched by two threads at once.
            synchronized (m_lock)                                           // Lock the messageQueue
            {
                message = m_messageQueue.poll();
            }

            if(message == null)                                             // If the message is null, go around again
                continue;

            // Any parse failure is logged and reported, and the loop carries on with the next
            // message rather than stopping the thread.
            try {
                parseMessage(message);
            }
            catch (Throwable error) {
                logError(error, "Error parsing message: "+message.toString()+". Error is: "+  error.getMessage());

                // Copied to a local so a concurrent setErrorHandler(null) cannot null it between
                // the check and the call.
                TorqueWrenchMessageListener.ErrorHandler errorHandler = m_errorHandler;
                if(errorHandler != null)
                    errorHandler.receivedError(error);
            }
        }

        logVerbose("Parse thread has finished");

    });

    /** Starts the thread that parses the message queue */
    public TorqueLiveStreamParser()
    {
        m_messageParseThread.start(); //Start the thread
    }

    /**
     * Consumes the input to try to parse a message.
     * @param message The message to consume.
     */
    @Override
    public void consume(String message)
    {
        log("TorqueLiveStreamParser Received message "+message);
        // Chunks may split messages anywhere; parseBuffer keeps any incomplete tail in the buffer
        // until its "\r\n" arrives.
        m_buffer.append(message);
        parseBuffer();
    }

    @Override
    public void setResultReceiver(ITorqueWrenchMessageConsumer.ParsedMessageReceiver<TorqueLiveStreamResponse> receiver)
    {
        // Only the live stream and final result parsers report to the receiver; the initial and
        // target parsers only act as filters in parseMessage.
        m_liveStreamParser.setResultReceiver(liveData -> receiver.received(new TorqueLiveStreamResponse(liveData)));
        m_finalResultParser.setResultReceiver(finalResult -> receiver.received(new TorqueLiveStreamResponse(finalResult)));
    }

    /**
     * Stops the thread that parses the message queue
     */
    @Override
    public void dispose() {
        log("Disposing live stream parser");
        m_isDisposed = true;
        // Interrupting ends the parse loop; messages still queued are never parsed.
        m_messageParseThread.interrupt(); //Stop polling the message queue
    }

    @Override
    public boolean isDisposed() {
        return m_isDisposed;
    }

    public void setErrorHandler(TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        m_errorHandler = errorHandler;
    }

    /**
     * Splits the buffer into complete messages and puts them onto the queue,
     * keeping any incomplete trailing message in the buffer.
     */
    private void parseBuffer()
    {
        String buffered = m_buffer.toString();
        // split drops trailing empty strings, so "A\r\nB\r\n" gives ["A","B"] and "A\r\nB" gives
        // ["A","B"], which is why endsWith decides whether the last piece is complete.
        String[] messages = buffered.split("\r\n");

        // An empty buffer splits to one empty string, not zero pieces, so this return is reached
        // only for input made only of "\r\n" separators.
        if(messages.length == 0)
            return;


        if(buffered.endsWith("\r\n"))                  // If the buffer is ready to consume, empty it and put the messages onto the queue
        {
            synchronized (m_lock)
            {
                for (String value : messages) {
                    addMessageToQueue(value);
                }
            }
            m_buffer.setLength(0);              // Clear the buffer
        }
        else  // The last message is incomplete
        {
            synchronized (m_lock)
            {
                // The buffer is reset and refilled inside the lock; consume itself is not
                // synchronized, so buffer access is serialized only if callers call consume from
                // one thread.
                m_buffer.setLength(0);
                m_buffer.append(messages[messages.length-1]); //Put the remainder back into the buffer

                for (int i = 0 ; i < messages.length - 1 ; i++ )
                {
                    addMessageToQueue(messages[i]);
                }
            }
        }
    }

    private void addMessageToQueue(String s)
    {
        log("Adding message to queue: "+ s);
        m_messageQueue.add(new Message(s));
    }

    /**
     * Parses the message to try and detect what type of response it is.
     * @param message The message to parse.
     */
    private void parseMessage(Message message) throws Throwable {

        log("TorqueLiveStreamParser.parseMessage trying to parse message: "+ message.toString());
        // Order matters: each parser throws on input it does not recognise, so the first one that
        // does not throw claims the message. Live stream is tried first as the most frequent.
        try
        {
            logVerbose("Trying to parse live stream");
            m_liveStreamParser.consume(message.message);

        }
        catch (Exception err)
        {
            logVerbose("Failed to parse live stream");
            try
            {
                logVerbose("Trying to parse ok and target received response");
                m_initialResponseParser.consume(message.message);
            }
            catch (Exception ex)
            {
                logVerbose("Failed to parse ok and target received response");
                try
                {
                    logVerbose("Trying to parse target response");
                    m_targetResponseParser.consume(message.message);
                }
                catch (Exception e)
                {
                    logVerbose("Failed to parse target response");
                    logVerbose("Trying to parse final result");
                    // Not caught here, so an unrecognised message reaches the parse thread's error
                    // handler.
                    m_finalResultParser.consume(message.message); //If we can't parse the final result, we want the exception propagated.
                    logVerbose("Successfully parsed final result");
                }

            }
        }

    }

    //#region Logging

    private void logVerbose(String message) {
        getLogger().verbose(getTag(), message);
    }

    private void log(String message) {
        // The hash code distinguishes log lines from several parser instances running at once.
        getLogger().debug(getTag(), "Parser instance: "+ this.hashCode()+".\n\n\t"+message);
    }

    private void logError(Throwable error, String message) {
        getLogger().error(getTag(), error, "Parser instance: "+ this.hashCode()+".\n\n\t"+message);
    }

    private String getTag() { return this.getClass().getSimpleName(); }

    private IBluetoothDebugLog getLogger() { return BluetoothLogger.GetInstance(); }

    //#endregion
}
