/*
 * Starts a stream with the fixed "RE:2" request and keeps its TorqueLiveStreamParser as both
 * response consumer and lifetime handle. dispose and isDisposed pass straight to the parser, so
 * disposing the transaction disposes the parser.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import io.reactivex.disposables.Disposable;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.TorqueLiveStreamParser;

public class LiveStreamTransaction extends BaseTransaction<TorqueLiveStreamResponse> implements Disposable {
    /**
     * Typed as the concrete parser rather than the consumer interface because setErrorHandler,
     * dispose and isDisposed are needed on it.
     */
    private final TorqueLiveStreamParser m_messageConsumer;

    public LiveStreamTransaction(ITorqueWrenchMessageConsumer.ParsedMessageReceiver<TorqueLiveStreamResponse> receiver, TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        super(errorHandler);
        m_messageConsumer = new TorqueLiveStreamParser();
        m_messageConsumer.setResultReceiver(receiver);
        // Unlike the other transactions here, the parser itself also gets the error handler,
        // alongside the copy kept by the base class.
        m_messageConsumer.setErrorHandler(errorHandler);
    }

    @Override
    public ITorqueWrenchMessageConsumer<TorqueLiveStreamResponse> getResponseConsumer() {
        return m_messageConsumer;
    }

    @Override
    public String getRequestString() {
        return "RE:2";
    }

    @Override
    public void dispose() {
        m_messageConsumer.dispose();
    }

    @Override
    public boolean isDisposed() {
        return m_messageConsumer.isDisposed();
    }
}
