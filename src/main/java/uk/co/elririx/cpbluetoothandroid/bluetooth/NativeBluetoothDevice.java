/*
 * Wraps an Android BluetoothDevice as an IBluetoothDevice and also acts as its own GATT callback.
 * connect opens the GATT link and arms a timeout. Each GATT event is then handed to a private io
 * thread, which finds the service and its read and write characteristics, subscribes to the read
 * characteristic, and reports once through the connect callback. Values the device sends are
 * queued in a reader runnable and delivered on that same io thread. Writes run there in order, and
 * a one-permit semaphore keeps each GATT write waiting until the device has answered the one
 * before. m_gatt, m_connectedCallback, m_writeCharacteristic and m_readRunnable are shared between
 * the caller's thread, the GATT callback thread and the io thread.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;

/**
 * Extends BluetoothGattCallback so that connect can pass this object itself to connectGatt, and
 * every event for the link arrives in the overridden on... methods below.
 */
@SuppressWarnings("WeakerAccess")
class NativeBluetoothDevice extends BluetoothGattCallback implements IBluetoothDevice
{
    private final int MSG_CONNECTION_STATE_CHANGED = 0;
    /**
     * The descriptor through which a device is told to notify or indicate a characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION
        = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * How long a GATT write waits for the device to answer the one before it.
     */
    private static final int GATT_WRITE_WAIT_MS = 1000;
    /**
     * This can be used to connect to gatt servers
     */
    private final Context m_context;

    /**
     * The actual Android part of the Bluetooth device
     */
    private final BluetoothDevice m_bluetoothDevice;

    /**
     * The device description of this bluetooth device.
     */
    private final DeviceDescription m_deviceDescription;

    /**
     * The Bluetooth GATT server
     */
    private BluetoothGatt m_gatt;

    /* These Handlers run their Runnables on their own threads */
    private final Handler m_ioHandler, m_timeoutHandler;

    /**
     * Will be called when device connects/disconnects.
     */
    private IBluetoothCommunicator.ConnectCallback m_connectedCallback;

    /**
     * The characteristic to who we are attempting to write to
     */
    private BluetoothGattCharacteristic m_writeCharacteristic;

    /**
     * Will be called when device notifies or there is an error during reading
     */
    private ReadCallback m_reader;

    /**
     * May be null, in which case state changes are only logged; in the shown code it is only ever
     * told DISCONNECTED.
     */
    private IBluetoothCommunicator.ReConnectionStateChangedCallback m_connectionStateChangedListener;
    /**
     * Null until listening to the read characteristic starts, or until read builds one as a
     * fallback. One instance is reused and posted once per received value.
     */
    private ReaderRunnable m_readRunnable;
    /**
     * Taken before each GATT write and given back when the device answers it, as the stack takes
     * one write at a time.
     */
    private final Semaphore m_gattWrite = new Semaphore(1);

    /**
     * Starts two HandlerThreads that live until finalize quits their loopers: one for GATT setup,
     * writes and reads, and one used only for the connection timeout.
     */
    public NativeBluetoothDevice(BluetoothDevice device,
                                 DeviceDescription deviceDescription,
                                 Context context)
    {
        m_bluetoothDevice = device;
        m_deviceDescription = deviceDescription;
        /* Application context, not the activity. */
        m_context = context.getApplicationContext();

        HandlerThread ioThread = new HandlerThread("NativeBluetoothDevice.ioThread");
        ioThread.start();
        m_ioHandler = new Handler(ioThread.getLooper());

        // A separate thread lets notifyConnectionError, notifyConnectionSuccess and disconnect
        // clear the pending timeout with removeCallbacksAndMessages(null) without dropping work
        // queued on the io thread.
        HandlerThread timeoutThread = new HandlerThread("NativeBluetoothDevice.timeoutThread");
        timeoutThread.start();
        m_timeoutHandler = new Handler(timeoutThread.getLooper());

        m_readRunnable = null;
    }

    /**
     * Runs when the object is collected: it closes the link, then quits both loopers so their
     * threads end, after which neither handler runs anything.
     */
    @Override
    protected void finalize() throws Throwable
    {
        disconnect();

        m_ioHandler.getLooper().quit();
        m_timeoutHandler.getLooper().quit();
    }

    /**
     * Asks the system BluetoothManager for this device's GATT_SERVER profile state instead of
     * tracking state itself. Returns false if connect has never opened a GATT or if the manager is
     * unavailable.
     */
    @SuppressLint("Override")
    @SuppressWarnings("MissingPermission")
    @Override
    public boolean isConnected()
    {
        if (m_gatt == null)
        {
            return false;
        }

        BluetoothManager bluetoothManager
            = (BluetoothManager)m_context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null)
        {
            return false;
        }

        int currentState = bluetoothManager.getConnectionState(m_bluetoothDevice,
                                                               BluetoothProfile.GATT_SERVER);

        // Of the known states, only STATE_CONNECTED maps to true; connecting and disconnecting
        // both count as not connected.
        switch (currentState)
        {
            case BluetoothProfile.STATE_DISCONNECTED:
                /*fallthrough*/
            case BluetoothProfile.STATE_CONNECTING:
                return false;

            case BluetoothProfile.STATE_CONNECTED:
                return true;

            case BluetoothProfile.STATE_DISCONNECTING:
                return false;

            default:
                BluetoothLogger.GetInstance()
                                            .error(getLogTag(),
                                                                 null,
                                                                 "BluetoothManager."
                                                                     + "GetConnectionState returned unexpected"
                                                                     + " state: "
                                                                     + currentState);
                break;
        }

        return true; //Unknown states are treated as connected
    }

    /**
     * Also pushes the callback into an existing runnable, so a reader set after connecting still
     * gets later values. Values polled while no callback was set are already gone.
     */
    @Override
    public void setReader(ReadCallback reader)
    {
        m_reader = reader;
        if (m_readRunnable != null)
        {
            m_readRunnable.setReadCallback(reader);
        }
    }

    @SuppressLint("Override")
    @SuppressWarnings("MissingPermission")
    @Override
    public String getName()
    {
        return m_bluetoothDevice.getName();
    }

    /**
     * Starts one connection attempt: it resets the write semaphore, replaces any earlier GATT and
     * arms the timeout. The result arrives later, on another thread, through the callback via
     * notifyConnectionSuccess or notifyConnectionError, and each of these cancels the timeout.
     */
    @SuppressLint("Override")
    @Override
    @SuppressWarnings("MissingPermission")
    public void connect(int timeout, IBluetoothCommunicator.ConnectCallback connectedCallback)
    {
        m_connectedCallback = connectedCallback;
        // A write left unanswered by the last link does not hold up this one.
        m_gattWrite.drainPermits();
        // drainPermits followed by release leaves exactly one permit, whatever count the last link
        // left. For example, it is 0 after an unanswered write, or 2 after an answer that came in
        // after its wait had timed out.
        m_gattWrite.release();
        // The previous GATT is closed before it is replaced, as the field tracks only one.
        if (m_gatt != null)
        {
            m_gatt.close();
        }
        // autoConnect false makes a direct attempt, and this object receives all callbacks for the
        // new GATT.
        m_gatt = m_bluetoothDevice.connectGatt(m_context, false, this);

        /*
         * Timeout for BLE connection.
         */
        m_timeoutHandler.postDelayed(
            () -> connectedCallback.connectComplete(
                new ConnectionTimeoutException(m_deviceDescription)),
            timeout);
    }

    /**
     * Clears m_connectedCallback before disconnecting, so later errors and results do not reach
     * the connect caller. The state-change listener is still told DISCONNECTED when the stack
     * reports the drop.
     */
    @SuppressLint("Override")
    @SuppressWarnings("MissingPermission")
    @Override
    public void disconnect()
    {
        // Drops pending writes and reads queued on the io thread, and the connection timeout,
        // before disconnecting.
        m_ioHandler.removeCallbacksAndMessages(null);
        m_timeoutHandler.removeCallbacksAndMessages(null);

        if (m_gatt != null)
        {
            m_connectedCallback = null;
            m_gatt.disconnect();
            m_gatt.close();
        }
    }

    /**
     * Called by the stack for each notification or indication. The value goes to read, which
     * queues it for the io thread instead of calling the reader here.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        log("Characteristic changed");

        read(characteristic);
    }

    /**
     * Write bytes to BLE device
     *
     * @param bytes    Bytes to be written
     * @param callback Callback to notify of success or failure
     */
    @SuppressLint("Override")
    public void write(byte[] bytes, WriteCallback callback)
    {
        // Every write runs on the io thread in post order, so a long wait in awaitGattWrite also
        // holds up later writes and the delivery of incoming values.
        m_ioHandler.post(() -> {
            // Checked when the task runs, not when it is posted, so a write issued before
            // connecting fails through the callback instead of throwing.
            if (m_gatt == null)
            {
                callback.writeComplete(new IllegalStateException("Gatt is null. This should have been"
                    + " set when connected"));
                return;
            }

            if (m_writeCharacteristic == null)
            {
                callback.writeComplete(new IllegalStateException("Write characteristic is null. "
                    + "This should have been set when connected"));
                return;
            }

            // Takes the one permit, waiting up to GATT_WRITE_WAIT_MS for onCharacteristicWrite or
            // onDescriptorWrite to give it back, then carries on either way.
            awaitGattWrite();
            m_writeCharacteristic.setValue(bytes);

            // true only means the stack accepted the request. The device's answer comes later in
            // onCharacteristicWrite, and the callback is never told that answer's status.
            if (m_gatt.writeCharacteristic(m_writeCharacteristic))
            {
                callback.writeComplete(null);
            }
            else
            {
                // A refused request gets no answer callback, so the permit is given back here;
                // otherwise the next write would wait the full GATT_WRITE_WAIT_MS.
                m_gattWrite.release();
                callback.writeComplete(new UnknownWriteErrorException(m_deviceDescription));
            }
        });
    }

    /**
     * Waits, on the io thread, until the device has answered the last GATT write, or for
     * GATT_WRITE_WAIT_MS at most.
     */
    private void awaitGattWrite()
    {
        // The tryAcquire result is ignored. After a timeout the operation goes ahead without a
        // permit, and a late answer then lifts the count above one until connect resets it.
        try
        {
            m_gattWrite.tryAcquire(GATT_WRITE_WAIT_MS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ignore)
        {
        }
    }

    /**
     * Writes the descriptor once the device has answered the last GATT write.
     */
    @SuppressLint("MissingPermission")
    private void writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value)
    {
        awaitGattWrite();
        descriptor.setValue(value);
        // Follows the same permit rule as write: the permit is given back at once if the stack
        // refuses, otherwise in onDescriptorWrite.
        if (!m_gatt.writeDescriptor(descriptor))
        {
            m_gattWrite.release();
        }
    }

    /**
     * Releases whatever the status is, so a failed write still lets the next one go ahead; the
     * status is passed to no one.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        m_gattWrite.release();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        m_gattWrite.release();
    }

    @SuppressLint("Override")
    public DeviceDescription getDeviceDescription()
    {
        return m_deviceDescription;
    }

    /**
     * Moves the work to the io thread, so discovery setup, descriptor writes and the connect
     * callback run in order with queued writes. The status argument is not checked; only newState
     * decides what happens.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        m_ioHandler.post(() -> {
            switch (newState)
            {
                case BluetoothProfile.STATE_CONNECTED:
                    // If the stack already holds the service, setup goes ahead without a new
                    // discovery; otherwise onServicesDiscovered carries on once discovery
                    // finishes.
                    BluetoothGattService service = getServiceFromGatt(gatt);
                    if (service != null)
                    {
                        serviceDiscovered(service);
                        break;
                    }

                    gatt.discoverServices();
                    break;

                // Both states report DISCONNECTED to the listener only. The connect callback is
                // not told, so a drop during setup reaches the caller only as the timeout.
                // STATE_CONNECTING falls through the switch and does nothing.
                case BluetoothProfile.STATE_DISCONNECTING:
                case BluetoothProfile.STATE_DISCONNECTED:
                    notifyConnectionStateChange(IBluetoothCommunicator.ReConnectionState.DISCONNECTED);
                    break;
            }
        });
    }

    /**
     * Logs the state, then passes it to the listener if one is set; it is called on the io thread.
     */
    private void notifyConnectionStateChange(IBluetoothCommunicator.ReConnectionState state)
    {
        switch (state)
        {
            case DISCONNECTED:
                log("Connection state changed to disconnected");
                break;

            case RECONNECTING:
                log("Connection state changed to reconnecting");
                break;

            case RECONNECTED:
                log("Connection state changed to reconnected");
                break;
        }

        //noinspection Java8NullChecksUseIsNull
        if (m_connectionStateChangedListener != null)
        {
            m_connectionStateChangedListener.reconnectionStateChanged(state);
        }
    }

    /**
     * Includes the hash code so that log lines from several instances can be told apart.
     */
    private void log(String message)
    {
        BluetoothLogger.GetInstance()
                                    .debug(getLogTag(),
                                                         "NativeBluetoothDevice "
                                                             + "instance: "
                                                             + hashCode()
                                                             + ".\n\n\t"
                                                             + message);
    }

    private String getLogTag()
    {
        return getClass().getSimpleName();
    }

    private void logError(Throwable e)
    {
        BluetoothLogger.GetInstance().error(getLogTag(),
                                                          e,
                                                          "NativeBluetoothDevice instance: "
                                                              + hashCode()
                                                              + ".\n\n\t"
                                                              + e.getMessage());
    }

    /**
     * Reached after discoverServices in onConnectionStateChange. A failed discovery or a missing
     * service ends the attempt through notifyConnectionError.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        m_ioHandler.post(() -> {
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                notifyConnectionError(new ServiceDiscoveryException(m_deviceDescription));
                return;
            }

            BluetoothGattService service = getServiceFromGatt(gatt);

            if (service != null)
            {
                serviceDiscovered(service);
            }
            else
            {
                notifyConnectionError(
                    new ServiceNotFoundException(gatt.getServices(), m_deviceDescription));
            }
        });
    }

    /**
     * Handles the answers to explicit read requests: failed reads are dropped without logging, and
     * successful ones go through the same queue as notifications.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status)
    {
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            return;
        }

        log("Characteristic read");

        read(characteristic);
    }

    @Override
    public void setConnectionStateChangedListener(IBluetoothCommunicator.ReConnectionStateChangedCallback listener)
    {
        m_connectionStateChangedListener = listener;
    }

    /**
     * Needs a reader; without one, an error is logged and the value is lost. Each call adds one
     * value and posts the shared runnable once, so there is one run per value and the runs deliver
     * values in arrival order.
     */
    private void read(BluetoothGattCharacteristic characteristic)
    {
        if (m_reader == null)
        {
            logError(new IllegalStateException("Expected to have a ReadCallback when "
                + "characteristic was read"));
        }
        else
        {
            // Recovers when data arrives before listening was set up: an error is logged and a
            // runnable is built.
            if (m_readRunnable == null)
            {
                logError(new IllegalStateException("Expected to have read runnable when "
                    + "characteristic was read"));
                m_readRunnable = new NotificationReaderRunnable();
                m_readRunnable.setReadCallback(m_reader);
            }
            log("Reading...");
            // The value is taken now, as the next notification may change it before the runnable
            // runs.
            m_readRunnable.addValue(characteristic.getValue());
            m_ioHandler.post(m_readRunnable);
        }
    }

    /**
     * Completes setup in this order: find the read and write characteristics, configure writes,
     * subscribe to the read characteristic, then report. Any failure stops at its step, and
     * m_writeCharacteristic is kept only if subscribing succeeds.
     */
    @SuppressLint("MissingPermission")
    private void serviceDiscovered(BluetoothGattService service)
    {
        // This case goes straight to the connect callback, so, unlike notifyConnectionError, it
        // leaves the pending timeout armed.
        if (m_gatt == null)
        {
            //noinspection Java8NullChecksUseIsNull
            if (m_connectedCallback != null)
            {
                m_connectedCallback.connectComplete(new IllegalStateException("BluetoothGatt is "
                    + "null when services have discovered"));
            }

            return;
        }

        BluetoothGattCharacteristic readCharacteristic = getReadCharacteristic(service);
        if (readCharacteristic == null)
        {
            notifyConnectionError(
                new ReadCharacteristicNotFound(service.getCharacteristics(),
                                               m_deviceDescription));
            return;
        }

        BluetoothGattCharacteristic writeCharacteristic = getWriteCharacteristic(service);
        if (writeCharacteristic == null)
        {
            notifyConnectionError(
                new WriteCharacteristicNotFound(service.getCharacteristics(),
                                                m_deviceDescription));
            return;
        }

        m_writeCharacteristic = writeCharacteristic;
        // WRITE_TYPE_DEFAULT asks the device to acknowledge each write, which is the answer that
        // onCharacteristicWrite receives.
        m_writeCharacteristic.setWriteType(
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // Only the first descriptor of the write characteristic is used, if it has one.
        if (!m_writeCharacteristic.getDescriptors().isEmpty())
        {
            writeDescriptor(m_writeCharacteristic.getDescriptors().get(0),
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }

        // This may write the read characteristic's configuration descriptor, and that write first
        // waits through the semaphore for the answer to the descriptor write above.
        Throwable err = startListeningToReadCharacteristic(readCharacteristic);
        if (err != null)
        {
            m_writeCharacteristic = null;
            notifyConnectionError(err);
            return;
        }

        notifyConnectionSuccess();
    }

    /**
     * Checks the link again with isConnected, since it may have dropped while setup ran. A dropped
     * link is reported as UnexpectedDisconnectException instead of success.
     */
    private void notifyConnectionSuccess()
    {
        if (!isConnected())
        {
            notifyConnectionError(new UnexpectedDisconnectException(m_deviceDescription));
            return;
        }

        // Cancels the pending connection timeout.
        m_timeoutHandler.removeCallbacksAndMessages(null);

        //noinspection Java8NullChecksUseIsNull
        if (m_connectedCallback != null)
        {
            try
            {
                // Waits 500 ms on the io thread before reporting success; queued writes and
                // incoming values wait along with it.
                Thread.sleep(500);
            }
            catch (InterruptedException ignore)
            {
            }

            m_connectedCallback.connectComplete(null);
        }
    }

    /**
     * Errors are reported only while a connect callback is set, so they are dropped after
     * disconnect(). The connection timeout is cancelled, as the attempt has ended.
     */
    private void notifyConnectionError(Throwable error)
    {
        m_timeoutHandler.removeCallbacksAndMessages(null);
        //noinspection Java8NullChecksUseIsNull
        if (m_connectedCallback != null)
        {
            m_connectedCallback.connectComplete(error);
        }
    }

    /**
     * Check read property of read characteristic to determine how we should get device messages
     *
     * @param characteristic the read characteristic
     * @return null on success, otherwise the error
     */
    @SuppressLint("MissingPermission")
    private Throwable startListeningToReadCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (m_gatt == null)
        {
            return new IllegalStateException("Gatt is null when trying to listen to read "
                + "characteristic");
        }

        int properties = characteristic.getProperties();

        // Notify and indicate are handled the same way. When both bits are set, the descriptor
        // gets the notification value, because the ternary below checks notify first.
        if (hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
            || hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_INDICATE))
        {
            // Enables local delivery to onCharacteristicChanged; the descriptor write below is
            // what asks the device to send.
            m_gatt.setCharacteristicNotification(characteristic, true);
            // The device only sends them once its client configuration descriptor says so.
            BluetoothGattDescriptor configuration
                = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
            // A characteristic without this descriptor is still treated as subscribed, and setup
            // goes on.
            if (configuration != null)
            {
                writeDescriptor(configuration,
                                hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }

            /* Create reader and pass reference */
            m_readRunnable = new NotificationReaderRunnable();
            //noinspection Java8NullChecksUseIsNull
            if (m_reader != null)
            {
                m_readRunnable.setReadCallback(m_reader);
            }

            return null;
        }

        if (hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_READ))
        {
            throw new AssertionError("This has not yet been implemented");
        }
        else
        {
            // When the characteristic can neither notify, indicate nor be read, the error is
            // returned for serviceDiscovered to report.
            return new BleDevice.CharacteristicNotReadable();
        }
    }

    /**
     * Get the Bluetooth GATT service from the BluetoothGatt server
     *
     * @param gatt the gatt
     * @return Bluetooth GATT service
     */
    private BluetoothGattService getServiceFromGatt(BluetoothGatt gatt)
    {
        // The UUID goes through the ParcelUuid getter and back again. getService returns null when
        // the GATT does not offer the service, and callers check for that.
        return gatt.getService(m_deviceDescription.getServiceIdParcel().getUuid());
    }

    /**
     * Get the Bluetooth GATT read characteristic
     *
     * @param service the GATT service
     * @return the BluetoothGattCharacteristic of the read characteristic
     */
    private BluetoothGattCharacteristic getReadCharacteristic(BluetoothGattService service)
    {
        // null when the service lacks this characteristic; serviceDiscovered reports that as
        // ReadCharacteristicNotFound.
        return service.getCharacteristic(m_deviceDescription.getReadId());
    }

    /**
     * Get the writer characteristic from the GATT service
     *
     * @param service the GATT service
     * @return the BluetoothGattCharacteristic of the write characteristic
     */
    private BluetoothGattCharacteristic getWriteCharacteristic(BluetoothGattService service)
    {
        // null when the service lacks this characteristic; serviceDiscovered reports that as
        // WriteCharacteristicNotFound.
        return service.getCharacteristic(m_deviceDescription.getWriteId());
    }

    /**
     * Bitwise check if properties contains targetProperty
     *
     * @param properties     the characteristic property flags
     * @param targetProperty the target property to compare
     * @return true if all bits of targetProperty are set in properties
     */
    private boolean hasProperty(int properties, int targetProperty)
    {
        // For example, with properties 0x12 (PROPERTY_READ 0x02 plus PROPERTY_NOTIFY 0x10), target
        // 0x10 gives 0x10 == 0x10, which is true, while PROPERTY_INDICATE 0x20 gives 0, which is
        // false.
        return (properties & targetProperty) == targetProperty;
    }

    /**
     * Will be run to read bytes from devices.
     */
    private interface ReaderRunnable extends Runnable
    {
        /**
         * @param readCallback Called when a read completes
         */
        void setReadCallback(ReadCallback readCallback);

        /**
         * @param value A value the characteristic took, for the next run to deliver
         */
        void addValue(byte[] value);
    }

    /**
     * Builds its text once at construction: the description's read id, followed by each
     * characteristic UUID the service offered, one per line. getMessage appends it after the
     * device description.
     */
    private class CharacteristicNotFound extends NativeBluetoothDeviceException
    {
        private final String m_message;

        CharacteristicNotFound(
            List<BluetoothGattCharacteristic> characteristics,
            DeviceDescription deviceDescription)
        {
            super(deviceDescription);

            String message = "";

            message += "Was expecting characteristic with id()";
            message += deviceDescription.getReadId().toString();
            message += " to be in the characteristic list. But instead found ";

            StringBuilder stringBuilder = new StringBuilder(message);

            for (BluetoothGattCharacteristic characteristic : characteristics)
            {
                stringBuilder.append(characteristic.getUuid());
                stringBuilder.append("\n");
            }

            m_message = stringBuilder.toString();
        }

        @Override
        public String getMessage()
        {
            return super.getMessage() + "\n" + m_message;
        }
    }

    /**
     * Its getMessage puts its prefix before the parent's text. WriteCharacteristicNotFound below
     * does the same with its own prefix.
     */
    private class ReadCharacteristicNotFound extends CharacteristicNotFound
    {
        ReadCharacteristicNotFound(
                List<BluetoothGattCharacteristic> characteristics,
                DeviceDescription deviceDescription)
        {
            super(characteristics, deviceDescription);
        }

        @Override
        public String getMessage()
        {
            return "Read characteristic not found. " + super.getMessage();
        }
    }

    private class WriteCharacteristicNotFound extends CharacteristicNotFound
    {
        WriteCharacteristicNotFound(
                List<BluetoothGattCharacteristic> characteristics,
                DeviceDescription deviceDescription)
        {
            super(characteristics, deviceDescription);
        }

        @Override
        public String getMessage()
        {
            return "Write characteristic not found. " + super.getMessage();
        }
    }

    /**
     * Base of the errors in this class: it carries the description, and its message is that
     * description's toString, which each subclass extends. As a non-static inner class, each
     * instance also holds a reference to the device object.
     */
    private class NativeBluetoothDeviceException extends RuntimeException
    {
        private DeviceDescription m_deviceDescription;

        NativeBluetoothDeviceException(DeviceDescription deviceDescription)
        {
            m_deviceDescription = deviceDescription;
        }

        @Override
        public String getMessage()
        {
            return "Device description: " + m_deviceDescription.toString();
        }
    }

    /**
     * Its message lists every service the GATT discovered, each followed by a comma and a newline,
     * after the expected service UUID.
     */
    private class ServiceNotFoundException extends NativeBluetoothDeviceException
    {
        private final String m_message;

        ServiceNotFoundException(
                List<BluetoothGattService> services,
                DeviceDescription deviceDescription)
        {
            super(deviceDescription);

            String message = "";
            message += "Was expecting service with id()";
            message += deviceDescription.getServiceIdParcel().getUuid().toString();
            message += " to be in service discovery list. But instead found ";

            StringBuilder stringBuilder = new StringBuilder(message);

            for (BluetoothGattService service : services)
            {
                stringBuilder.append(service.getUuid().toString());
                stringBuilder.append(", \n");
            }

            m_message = stringBuilder.toString();
        }

        @Override
        public String getMessage()
        {
            return super.getMessage() + "\n" + m_message;
        }
    }

    /**
     * Delivers the values the characteristic took to the callback, one a run and in order; a value
     * that comes before a callback is set is dropped.
     */
    private class NotificationReaderRunnable implements ReaderRunnable
    {
        /**
         * Set some time later
         */
        private ReadCallback readCallback;
        /**
         * A concurrent queue, because read adds to it from the GATT callback thread while run
         * polls it on the io thread.
         */
        private final Queue<byte[]> values = new ConcurrentLinkedQueue<>();

        NotificationReaderRunnable()
        {
            this.readCallback = null;
            log("Creating reader runnable");
        }

        @Override
        public void run()
        {
            // Takes exactly one value per run. When no callback is set, the polled value is
            // discarded rather than put back.
            byte[] bytes = values.poll();
            if (this.readCallback != null && bytes != null)
            {

                StringBuilder builder = new StringBuilder();
                builder.append("Read bytes at ");
                // Each byte is appended as a signed decimal after the 0x text, so a byte of 0xFF
                // prints as 0x-1. new String decodes with the platform default charset.
                for (byte x : bytes)
                {
                    builder.append(" 0x");
                    builder.append(x);
                    builder.append(" ");
                }
                builder.append("String is ");
                builder.append(new String(bytes));

                log(builder.toString());
                // Runs on the io thread, so while the reader callback runs, no queued write can
                // proceed.
                this.readCallback.readComplete(bytes);
            }
        }

        public void setReadCallback(ReadCallback callback)
        {
            this.readCallback = callback;
        }

        /**
         * read calls this just before each post, which keeps queued values and posted runs one to
         * one.
         */
        public void addValue(byte[] value)
        {
            values.add(value);
        }
    }

    /**
     * Delivered by the task posted in connect if neither success, an error nor disconnect has
     * cancelled it first.
     */
    private class ConnectionTimeoutException extends NativeBluetoothDeviceException
    {
        ConnectionTimeoutException(DeviceDescription deviceDescription)
        {
            super(deviceDescription);
        }

        @Override
        public String getMessage()
        {
            return "Took too long to connect. " + super.getMessage();
        }
    }

    /**
     * Raised by notifyConnectionSuccess when setup has finished but isConnected reports the link
     * down.
     */
    private class UnexpectedDisconnectException extends NativeBluetoothDeviceException
    {
        UnexpectedDisconnectException(DeviceDescription deviceDescription)
        {
            super(deviceDescription);
        }

        @Override
        public String getMessage()
        {
            return "Disconnected suddenly after successful connection. " + super.getMessage();
        }
    }

    /**
     * Used when onServicesDiscovered receives any status other than GATT_SUCCESS.
     */
    private class ServiceDiscoveryException extends NativeBluetoothDeviceException
    {
        ServiceDiscoveryException(DeviceDescription deviceDescription)
        {
            super(deviceDescription);
        }

        @Override
        public String getMessage()
        {
            return "A GATT error occurred during service discovery for device " + super.getMessage();
        }
    }

    /**
     * Used when the stack refuses writeCharacteristic in write; a failure the device reports later
     * does not produce it.
     */
    private class UnknownWriteErrorException extends NativeBluetoothDeviceException
    {
        UnknownWriteErrorException(DeviceDescription deviceDescription)
        {
            super(deviceDescription);
        }

        @Override
        public String getMessage()
        {
            return "Gatt write error occurred. " + super.getMessage();
        }
    }

    private class UnknownReadErrorException extends NativeBluetoothDeviceException
    {
        UnknownReadErrorException(DeviceDescription deviceDescription)
        {
            super(deviceDescription);
        }

        @Override
        public String getMessage()
        {
            return "Gatt read error occurred. " + super.getMessage();
        }
    }
}
