/*
 * Holds the error handler that the transaction subclasses pass up through their constructors, so
 * getErrorHandler is answered once here rather than in each command class.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;

public abstract class BaseTransaction<T> implements ITorqueWrenchTransaction<T> {
    private final TorqueWrenchMessageListener.ErrorHandler m_errorHandler;

    BaseTransaction(TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        m_errorHandler = errorHandler;
    }

    @Override
    public TorqueWrenchMessageListener.ErrorHandler getErrorHandler() {
        return m_errorHandler;
    }
}
