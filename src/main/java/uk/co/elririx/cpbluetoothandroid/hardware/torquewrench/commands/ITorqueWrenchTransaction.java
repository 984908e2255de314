/*
 * Contract for one request and response exchange: the text to send, the handler for errors, and
 * the consumer that parses the reply into ResponseResult.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;

public interface ITorqueWrenchTransaction<ResponseResult> {
    String getRequestString();
    TorqueWrenchMessageListener.ErrorHandler getErrorHandler();
    ITorqueWrenchMessageConsumer<ResponseResult> getResponseConsumer();
}
