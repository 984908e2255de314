/*
 * Drives a torque wrench over an IBluetoothCommunicator by writing one text request per
 * transaction and routing the replies back to typed callbacks. The static
 * ConnectToFirstFoundDevice and Connect helpers find a device advertising the wrench service,
 * connect to it and hand back a TorqueWrench. The constructor installs the receive chain
 * BluetoothBufferedReader, DefaultBluetoothInterpreter, TorqueWrenchMessageListener. Each request
 * method builds a transaction whose success and error receivers wrap values in Result objects.
 * performTransaction keeps one transaction current: it disposes the previous one, points the
 * listener at the new one and only then writes the request.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench;

import android.content.Context;
import android.util.Log;

import io.reactivex.disposables.Disposable;

import java.util.UUID;

import uk.co.elririx.cpbluetoothandroid.DefaultBluetoothInterpreter;
import uk.co.elririx.cpbluetoothandroid.bluetooth.BluetoothBufferedReader;
import uk.co.elririx.cpbluetoothandroid.bluetooth.BluetoothCommunicator;
import uk.co.elririx.cpbluetoothandroid.bluetooth.ConnectionOptions;
import uk.co.elririx.cpbluetoothandroid.bluetooth.DeviceDescription;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothCommunicator;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothDevice;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.CalibrationDateTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.ChangeTargetTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.FactoryConfigTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.GetReadingNumberTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.GetToolSettingsTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.ITorqueWrenchTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.LiveStreamTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.SetToolSettingTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.TorqueTargetTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.CalibrationDate;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.FactoryConfig;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.GetReadingNumberResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.cpbluetoothandroid.logging.IBluetoothDebugLog;

public class TorqueWrench implements ITorqueWrench
{
    /**
     * These UUIDs feed DeviceDescription(), which the scan in ConnectToFirstFoundDevice uses to
     * filter for the wrench's service.
     */
    public static final UUID TORQUE_WRENCH_SERVICE;
    public static final UUID TORQUE_WRENCH_READ_CHARACTERISTIC;
    public static final UUID TORQUE_WRENCH_WRITE_CHARACERISTIC;

    static
    {
        TORQUE_WRENCH_SERVICE = UUID.fromString("1d5688de-866d-3aa4-ec46-a1bddb37ecf6");
        TORQUE_WRENCH_READ_CHARACTERISTIC = UUID.fromString("AF20FBAC-2518-4998-9AF7-AF42540731B3");
        TORQUE_WRENCH_WRITE_CHARACERISTIC = UUID.fromString("AF20FBAC-2518-4998-9AF7-AF42540731B3");
    }
    
    /**
     * Terminates every written request and is handed to the listener as its end-of-transmission
     * pattern.
     */
    private static final String crLf = "\r\n";

    private final IBluetoothCommunicator                bluetoothCommunicator;
    private final TorqueWrenchMessageListener           torqueWrenchMessageListener;

    /**
     * The transaction whose request was written last; performTransaction replaces it and
     * disposeCurrentTransaction disposes it when it is Disposable.
     */
    private ITorqueWrenchTransaction currentTransaction;

    public static DeviceDescription DeviceDescription()
    {
        return new DeviceDescription(TORQUE_WRENCH_SERVICE, TORQUE_WRENCH_READ_CHARACTERISTIC, TORQUE_WRENCH_WRITE_CHARACERISTIC);
    }

    /** Callback when a Torque Wrench is found and connected to */
    @FunctionalInterface
    public interface TorqueWrenchLazyConnectCallback
    {
        void connected(ITorqueWrench torqueWrench, IBluetoothDevice discoveredDevices, Throwable e);
    }

    /** Static method to scan Bluetooth devices and lazy connect to the first detected Torque Wrench */
    public static void ConnectToFirstFoundDevice(final Context context, final TorqueWrenchLazyConnectCallback callback)
    {
        ConnectToFirstFoundDevice(context, null, callback);
    }

    /** Advanced Static method to scan Bluetooth devices and lazy connect to the first detected Torque Wrench */
    public static void ConnectToFirstFoundDevice(final Context context, final ConnectionOptions connectionOptions, final TorqueWrenchLazyConnectCallback callback)
    {
        BluetoothCommunicator.Scan(context.getApplicationContext(), DeviceDescription(), (device, error, scanner) ->
        {
            // The scanner is stopped on the first callback, device or error, which is what limits
            // this to the first device found.
            scanner.stop();
            if(error != null)
            {
                // A scan error reaches the caller with no wrench and no device.
                callback.connected(null, null, error);
                return;
            }
            // The found device is passed on even when connecting fails, so the caller learns which
            // device was tried.
            Connect(context.getApplicationContext(), device, connectionOptions, ((wrench, connectError) -> callback.connected(wrench, device, connectError)));
        });
    }

    /** Callback when we create a {@link ITorqueWrench} from a {@link IBluetoothDevice} */
    @FunctionalInterface
    public interface TorqueWrenchConnectCallback
    {
        void connected(ITorqueWrench torqueWrench, Throwable error);
    }

    /** Static method to create a {@link ITorqueWrench} from a {@link IBluetoothDevice} */
    public static void Connect(final Context context, final IBluetoothDevice device, final TorqueWrenchConnectCallback callback)
    {
        Connect(context, device, null, callback);
    }

    /** Static method to create a configurable {@link ITorqueWrench} from a {@link IBluetoothDevice} */
    public static void Connect(final Context context, final IBluetoothDevice device, final ConnectionOptions connectionOptions, final TorqueWrenchConnectCallback callback)
    {
        // Each call makes its own communicator, and a TorqueWrench is built on it only after
        // connect reports no error.
        final BluetoothCommunicator bluetoothCommunicator = new BluetoothCommunicator(context, device);
        bluetoothCommunicator.connect(connectionOptions, error ->
        {
            if(error != null)
            {
                callback.connected(null, error);
                return;
            }
            callback.connected(new TorqueWrench(bluetoothCommunicator), null);
        });
    }

    /**
     * <p>Create an instance of {@link ITorqueWrench} to start communicating with a physical Torque Wrench</p>
     * <br>
     * @param context*
     * @param device*
     */
    public TorqueWrench(Context context, IBluetoothDevice device)
    {
        this(new BluetoothCommunicator(context, device));
    }

    /**
     * <p>Create an instance of {@link ITorqueWrench} to start communicating with a physical Torque Wrench</p>
     * <br>
     * @param bluetoothCommunicator* The {@link IBluetoothCommunicator} must be initiated and connected to the {@link IBluetoothDevice} before being passed in
     */
    public TorqueWrench(IBluetoothCommunicator bluetoothCommunicator)
    {
        this.bluetoothCommunicator = bluetoothCommunicator;
        // The listener must exist before the reader chain is installed; until a transaction is
        // prepared it drops incoming messages because it has no consumer.
        torqueWrenchMessageListener = new TorqueWrenchMessageListener(crLf);

        this.bluetoothCommunicator.setBluetoothListener(new BluetoothBufferedReader(new DefaultBluetoothInterpreter(true, torqueWrenchMessageListener)));
    }

    @Override
    public void setConnectionStateListener(IBluetoothCommunicator.ReConnectionStateChangedCallback callback)
    {
        bluetoothCommunicator.setReConnectionStateListener(callback);
    }

    @Override
    public void setDebugLog(IBluetoothDebugLog log)
    {
        // BluetoothLogger.SetInstance is static, so the logger is not tied to this wrench; the
        // scanner reads its debug logger from the same BluetoothLogger.GetInstance.
        BluetoothLogger.SetInstance(log);
    }

    @Override
    public void setTorqueTarget(TorqueTarget target, final ITorqueWrench.ResultReceiver<TorqueTarget> result)
    {
        performTransaction(new TorqueTargetTransaction(target, wrapSuccess(result), wrapError(result)));
    }

    @Override
    public void getFactoryConfig(final ITorqueWrench.ResultReceiver<FactoryConfig> result)
    {
        performTransaction(new FactoryConfigTransaction(wrapSuccess(result), wrapError(result)));
    }

    @Override
    public void getSerialNumber(ResultReceiver<String> result)
    {
        // The serial number comes from a full factory config request, which like every request
        // replaces the current transaction; an error is forwarded unchanged, otherwise only the
        // serial number field is passed on.
        getFactoryConfig(resultFactoryConfig -> {
            if(resultFactoryConfig.isErrored())
            {
                result.receivedResult(new Result<>(this, null, resultFactoryConfig.getError()));
                return;
            }
            result.receivedResult(new Result<>(this, resultFactoryConfig.getResult().getSerialNumber(), null));
        });
    }

    /**
     * Adapts a ResultReceiver to a parser callback: each parsed value becomes a Result with this
     * wrench, the value and a null error, so isErrored is false.
     */
    private <T> ITorqueWrenchMessageConsumer.ParsedMessageReceiver<T> wrapSuccess(final ResultReceiver<T> result)
    {
        return parsedMessage -> result.receivedResult(new Result<>(this, parsedMessage, null));
    }

    /**
     * The error counterpart: the Result carries no value and the Throwable, so isErrored is true
     * and hasResult false.
     */
    private <T> TorqueWrenchMessageListener.ErrorHandler wrapError(final ResultReceiver<T> result)
    {

        return e -> result.receivedResult(new Result<>(this, null, e));
    }

    @Override
    public void startLiveStream(final ITorqueWrench.ResultReceiver<TorqueLiveStreamResponse> resultsWrapper)
    {
        // The listener keeps this transaction's consumer until the next prepareTransaction, so
        // every streamed message it parses reaches the same receiver until another request
        // replaces it.
        performTransaction(new LiveStreamTransaction(wrapSuccess(resultsWrapper), wrapError(resultsWrapper)));
    }

    @Override
    public void getCalibrationDate(final ResultReceiver<CalibrationDate> result)
    {
        performTransaction(new CalibrationDateTransaction(wrapSuccess(result), wrapError(result)));
    }

    @Override
    public void changeTarget(final ChangeTargetTransaction.ChangeTargetDirection targetChangeDirection, final ITorqueWrench.ResultReceiver<TorqueTarget> result)
    {
        performTransaction(new ChangeTargetTransaction(targetChangeDirection, wrapSuccess(result), wrapError(result)));
    }

    @Override
    public void getReadingNumber(ResultReceiver<GetReadingNumberResponse> result)
    {
        performTransaction(new GetReadingNumberTransaction(wrapSuccess(result), wrapError(result)));
    }

    @Override
    public void setToolSetting(SetToolSettingTransaction.SetToolCommand command, ResultReceiver<String> result)
    {
        performTransaction(new SetToolSettingTransaction(command, wrapSuccess(result), wrapError(result)));
    }

    @Override
    public void getToolSettings(ResultReceiver<ToolSettings> result)
    {
        performTransaction(new GetToolSettingsTransaction(wrapSuccess(result), wrapError(result)));
    }

    @Override
    public void performTransaction(ITorqueWrenchTransaction transaction)
    {
        // Order matters: the old transaction is disposed first, and the listener is pointed at the
        // new consumer and error handler before the write, so a fast reply cannot be handed to the
        // previous transaction's parser.
        disposeCurrentTransaction();
        currentTransaction = transaction;
        torqueWrenchMessageListener.prepareTransaction(transaction);
        // A request string "X" goes out as the bytes of "X\r\n"; getBytes uses the platform
        // default charset, UTF-8 on Android, matching the listener's decoding.
        String request = transaction.getRequestString() + crLf;
        Log.d("write", "Writing request " + request);
        bluetoothCommunicator.write(request.getBytes());
    }

    @Override
    public void disposeCurrentTransaction()
    {
        // Only transactions implementing RxJava's Disposable are disposed, and only once; any
        // other transaction is simply replaced by the next one.
        if(currentTransaction instanceof Disposable)
            if(!((Disposable) currentTransaction).isDisposed())
                ((Disposable) currentTransaction).dispose();
    }

    @Override
    public void disconnect()
    {
        // The current transaction is disposed before the link is closed.
        disposeCurrentTransaction();
        bluetoothCommunicator.disconnect();
    }

    @Override
    public boolean isConnected()
    {
        return bluetoothCommunicator.isConnected();
    }

    public static class Recursive<I>
    {
        public I func;
    }
}
