package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench;

import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothCommunicator;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.ChangeTargetTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.ITorqueWrenchTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.SetToolSettingTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.CalibrationDate;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.FactoryConfig;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.GetReadingNumberResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.cpbluetoothandroid.logging.IBluetoothDebugLog;

/**
 * Asynchronous interface to a physical Torque Wrench. Every request answers through a
 * ResultReceiver rather than a return value.
 */
public interface ITorqueWrench
{
    /**
     * <p>Change the TorqueTarget setting on the physical Torque Wrench</p>
     * <br>
     * @param target The new TorqueTarget settings
     * @param result* Callback when the device confirms it has received the new settings
     */
    void setTorqueTarget(TorqueTarget target, final ResultReceiver<TorqueTarget> result);

    /**
     * <p>Query for Torque Wrench's Factory Config settings</p>
     * <br>
     * @param result* The result of the request
     */
    void getFactoryConfig(final ResultReceiver<FactoryConfig> result);

    /**
     * <p>Query for Torque Wrench's serial number</p>
     * <br>
     * @param result* The result of the request
     */
    void getSerialNumber(final ResultReceiver<String> result);

    /**
     * <p>Query for Torque Wrench's current settings (non factory)</p>
     * <br>
     * @param result* The result of the request
     */
    void getToolSettings(final ResultReceiver<ToolSettings> result);

    /**
     * <p>Start a streaming call on the Torque Wrench's sensor readings</p>
     * <br>
     * @param resultsWrapper* The result of each sample
     */
    void startLiveStream(final ResultReceiver<TorqueLiveStreamResponse> resultsWrapper);

    /**
     * <p>Query for Torque Wrench's calibration date</p>
     * <br>
     * @param result* The result of the request
     */
    void getCalibrationDate(final ResultReceiver<CalibrationDate> result);

    /**
     * <p>Change the Torque Wrench's TorqueTarget Settings</p>
     * <br>
     * @param targetChangeDirection* The direction to change the target
     * @param result* The new torque wrench target
     */
    void changeTarget(final ChangeTargetTransaction.ChangeTargetDirection targetChangeDirection, final ResultReceiver<TorqueTarget> result);

    /**
     * <p>Cancel current request and delete streaming call and close down any other transactions</p>
     */
    void disposeCurrentTransaction();

    /**
     * <p>Cancel current request and close the Bluetooth connection</p>
     */
    void disconnect();

    /**
     * <p>Returns the state of the Bluetooth connection</p>
     * <br>
     */
    boolean isConnected();

    /**
     * <p>Query for Torque Wrench's current reading number</p>
     * <br>
     * @param result* The result of the request
     */
    void getReadingNumber(final ResultReceiver<GetReadingNumberResponse> result);

    /**
     * <p>Pass in a SetToolCommand to perform as a transaction</p>
     * <br>
     * @param command* The {@link SetToolSettingTransaction.SetToolCommand} to execute
     * @param result* The result of the request
     */
    void setToolSetting(final SetToolSettingTransaction.SetToolCommand command, final ResultReceiver<String> result);

    /**
     * <p>Get a callback when the Bluetooth connection state changes</p>
     *
     * @param callback* Called when state changes
     */
    void setConnectionStateListener(IBluetoothCommunicator.ReConnectionStateChangedCallback callback);

    /**
     * <p>Set a debug log so actions can be logged in your app</p>
     * <br>
     * @param bluetoothDebugLog Your debug log
     */
    void setDebugLog(IBluetoothDebugLog bluetoothDebugLog);

    /**
     * Runs a transaction; shown implementations first dispose any current transaction, so only one
     * is active at a time.
     */
    void performTransaction(ITorqueWrenchTransaction transaction);

    /** Wrapper to encapsulate the result of a call to the Torque Wrench */
    class Result<T>
    {
        private final T m_result;
        private final ITorqueWrench m_torqueWrench;
        private final Throwable m_error;

        Result(ITorqueWrench torqueWrench, T result, Throwable error)
        {
            m_torqueWrench = torqueWrench;
            m_result = result;
            m_error = error;
        }

        /** Get the current {@link ITorqueWrench} instance for chaining */
        public ITorqueWrench getTorqueWrench()
        {
            return m_torqueWrench;
        }

        /** Get the result of the request */
        public T getResult()
        {
            return m_result;
        }

        /** Get an error if {@link #isErrored()} is {@code true} */
        public Throwable getError()
        {
            return m_error;
        }

        /** Check for an error */
        public boolean isErrored()
        {
            return getError() != null;
        }

        /** Check for a result */
        public boolean hasResult()
        {
            return getResult() != null;
        }
    }

    /** Receiver for on result received from a call to a Torque Wrench */
    @FunctionalInterface
    interface ResultReceiver<T>
    {
        void receivedResult(Result<T> result);
    }
}
