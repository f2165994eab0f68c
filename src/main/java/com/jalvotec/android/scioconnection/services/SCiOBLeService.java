/*
 * Runs as a bound Android service that owns one BLE GATT client to a remote device. It opens the
 * connection, discovers the service matching GattAttributes.SCIO_SERVICE, and reports each
 * connection and discovery step as a LocalBroadcastManager intent. Requests are encoded by
 * RequestCommandBuilder and written to the control characteristic. Notifications from the reporter
 * characteristic are fed into a fresh ResponseCommandParser, which reports to the request's
 * ResponseCommandHandler. Clients are expected to bind, call connect, wait for
 * ACTION_GATT_SERVICES_DISCOVERED and then call the perform methods on the main thread. A bind
 * counter closes the GATT link two seconds after the last client unbinds.
 */
package com.jalvotec.android.scioconnection.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.DeviceInfo;
import com.jalvotec.android.scioconnection.protocol.Command;
import com.jalvotec.android.scioconnection.protocol.CommandIDs;
import com.jalvotec.android.scioconnection.protocol.RequestCommandBuilder;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandParser;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.GattAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class SCiOBLeService extends Service {
    private final static Logger log = Logger.getLogger(SCiOBLeService.class);

    /**
     * Timeout in milliseconds passed to the response parser's timer for each request that allows
     * timeouts; requests from performFileDownload skip it.
     */
    public static final long SCIO_COMMUNICATION_TIMEOUT = 30000;
    /**
     * Milliseconds after a non-autoConnect connect attempt before the state falls back from
     * connecting to disconnected, so a later connect call is not refused as already connecting.
     */
    public static final long SCIO_CONNECTION_WITHOUT_AUTO_CONNECT_TIMEOUT = 5000;

    /**
     * Main-looper handler; GATT callbacks hand work to it so that service discovery and the
     * disconnect broadcast run on the main thread.
     */
    private Handler handler;
    /**
     * Holds only the connect timeout runnable; every state change clears it, so at most one
     * timeout is pending.
     */
    private Handler connectionHandler;
    /**
     * Receives delayed SERVICE_CLOSE_GATT or SERVICE_DIE messages, which act only if no client is
     * bound when they fire.
     */
    private Handler serviceKiller;

    /**
     * Minimum gap in milliseconds between two command writes; performCommand sleeps this long when
     * the previous write was more recent.
     */
    public static long SLEEP_TIME_BETWEEN_COMMANDS = 1;
    /**
     * Milliseconds slept between the up to ten retries in getControlCharacteristic.
     */
    public static long RETRY_SLEEP_TIME = 1;
    public static long CONNECT_SLEEP_TIME = 1000;


    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the last device passed to connect, compared there to detect a repeat request for
     * the same device.
     */
    private String mBluetoothDeviceAddress;
    /**
     * The current GATT client. It is null before the first connect and after closeGattConnection,
     * and every read, write and notification method checks it first.
     */
    private BluetoothGatt mBluetoothGatt;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Replaced for every command by resetResponseParser, so notifications always feed the parser
     * of the most recently written request.
     */
    private ResponseCommandParser responseCommandParser;
    /**
     * Starts at creation time, so a command issued within SLEEP_TIME_BETWEEN_COMMANDS of creation
     * is also delayed.
     */
    private long lastCommandPerformed = System.currentTimeMillis();
    private int reconnectTries = 0;
    /**
     * Gives how many response messages each command id produces. It is never left null, because
     * setDeviceInfo and performCommand both fall back to DeviceInfo.DEFAULT.
     */
    private DeviceInfo deviceInfo = DeviceInfo.DEFAULT;

    /**
     * Message codes for serviceKiller; onUnbind sends SERVICE_CLOSE_GATT.
     */
    private static final int SERVICE_CLOSE_GATT = 1;
    private static final int SERVICE_DIE = 2;

    /**
     * Static values shared by every instance. RSSI uses -1000 and the others -1 as the unknown
     * marker. In this class only remoteRssiCache and connectionsBTCache are written outside
     * clearDeviceInfoCache.
     */
    public static int remoteRssiCache = -1000;
    public static int chargePercentCache = -1;
    public static int healthPercentCache = -1;
    public static int healthStatusCache = -1;
    public static int chargingStatusCache = -1;
    public static int connectionsBTCache = 0;
    public static float voltageCache = -1;

    /**
     * Registered with the global registerReceiver in onCreate, so it hears disconnectGatt's global
     * broadcast. It posts to handler so that the close runs on the main thread, as the other
     * client calls do.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("disconnect receiver - close gatt connection - request");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    log.d("disconnect receiver - close gatt connection on handler");
                    closeGattConnection();
                }
            });
        }
    };

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * One of the three STATE_ constants. connect sets it to connecting, the callback sets it to
     * connected or disconnected, and the timeout and closeGattConnection reset it.
     */
    private int mBTConnectionState = STATE_DISCONNECTED;
    /**
     * These actions are sent only through LocalBroadcastManager, so listeners must register there
     * and not with the global registerReceiver.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.jalvotec.android.scioconnection.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.jalvotec.android.scioconnection.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED_FAILED =
            "com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED_FAILED";
    public final static String ACTION_DATA_AVAILABLE =
            "com.jalvotec.android.scioconnection.ACTION_DATA_AVAILABLE";


    /**
     * Unlike the other actions, this one is sent and received through the global broadcast system.
     */
    public final static String ACTION_DISCONNECT_GATT =
            "com.jalvotec.android.scioconnection.DISCONNECT_GATT";

    public final static String ACTION_GATT_CONNECT_FAILED =
            "com.jalvotec.android.scioconnection.ACTION_GATT_CONNECT_FAILED";

    /**
     * Set only when the characteristic value is non-empty; EXTRAS_DATA_BYTES is always put,
     * possibly as null.
     */
    public final static String EXTRA_DATA =
            "com.jalvotec.android.scioconnection.EXTRA_DATA";
    public final static String EXTRA_UUID =
            "com.jalvotec.android.scioconnection.EXTRA_UUID";
    public final static String EXTRAS_DATA_BYTES =
            "scio.data.bytes";


    /**
     * True while the link is up. isScioConnected also requires scioGattServicesConnected.
     */
    private boolean scioConnected = false;

    /**
     * Set once the SCIO_SERVICE entry has been located, either in onServicesDiscovered or in
     * getScioService.
     */
    private boolean scioGattServicesConnected = false;

    /**
     * Cache returned by getScioService without a new lookup once it is set; closeGattConnection
     * does not reset it.
     */
    private BluetoothGattService scioGattService = null;

    /**
     * Pending requests. Accessed under the class lock on entry to performCommand, and drained by
     * the same call that found it empty.
     */
    private LinkedList<ResponseCommandHandler> commandsQueue = new LinkedList<>();
    /**
     * Count of bound clients, raised by onBind and onRebind and lowered by onUnbind; serviceKiller
     * reads it before acting.
     */
    private AtomicInteger numberOfBinds = new AtomicInteger(0);

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            String intentAction;
            // Cleared first, so every outcome except a successful connect leaves the link flag
            // false.
            scioConnected = false;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // We successfully connected, proceed with service discovery

                    log.d("reset reconnect tries");

                    // Cleared only on a successful connect.
                    reconnectTries = 0;
                    scioConnected = true;

                    intentAction = ACTION_GATT_CONNECTED;
                    mBTConnectionState = STATE_CONNECTED;
                    // Cancels the non-autoConnect timeout from connect, so it cannot reset the
                    // state once the link is up.
                    connectionHandler.removeCallbacksAndMessages(null);
                    connectionsBTCache++;
                    broadcastUpdate(intentAction);
                    log.d("Connected to GATT server - call discovery on handler");

                    // discoverServices is posted to the main looper rather than called on the
                    // callback's binder thread. Its boolean result is only logged, and the real
                    // outcome arrives in onServicesDiscovered.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            log.d("Attempting to start service discovery on handler:" +
                                    gatt.discoverServices());

                        }
                    });
                } else {
                    // Connected with a non-success status is handled as a disconnect: the flags
                    // and the RSSI cache are cleared.
                    scioGattServicesConnected = false;
                    remoteRssiCache = -1000;

                    intentAction = ACTION_GATT_DISCONNECTED;

                    log.d("Connected to GATT server - gatt failed.");
                    mBTConnectionState = STATE_DISCONNECTED;
                    connectionHandler.removeCallbacksAndMessages(null);
                    // For status 257 the state is updated but no ACTION_GATT_DISCONNECTED is
                    // broadcast, so listeners are not told.
                    if(status == 257)
                    {
                        log.e("something wrong. gat operation failed. not disconnecting.");
                        return;
                    }
                    broadcastUpdate(intentAction);
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                intentAction = ACTION_GATT_DISCONNECTED;
                log.d("Disconnected from GATT server.");
                if (gatt != null) {
                    log.d("close gatt service");
                    // The callback's client is closed here, but mBluetoothGatt keeps its reference
                    // until connect or closeGattConnection replaces it.
                    gatt.close();
                }
                scioGattServicesConnected = false;
                remoteRssiCache = -1000;

                mBTConnectionState = STATE_DISCONNECTED;
                connectionHandler.removeCallbacksAndMessages(null);
                // Same rule as the connected branch: status 257 updates the state silently and
                // sends no broadcast.
                if(status == 257)
                {
                    log.e("something wrong. gat operation failed. not disconnecting.");
                    return;
                }
                broadcastUpdate(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Replaces the stored client with the one that finished discovery.
            mBluetoothGatt = gatt; // cache the bluetooth gatt service
            log.d("onScioServicesDiscovered received, status success: " + (status == BluetoothGatt.GATT_SUCCESS));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String serviceUUID;
                List<BluetoothGattService> services = gatt.getServices();

                for (BluetoothGattService service : services) {
                    serviceUUID = service.getUuid().toString();
                    log.d("-- service: " + serviceUUID);

                    // UUIDs are compared as strings, so GattAttributes.SCIO_SERVICE must match
                    // UUID.toString exactly, which uses lowercase hex.
                    if (GattAttributes.SCIO_SERVICE.equals(serviceUUID)) {
                        log.d("scio service found");

                        scioGattServicesConnected = true;
                        scioConnected = true;
                        scioGattService = service;
                    }

                }
                // Broadcast even when no matching service was found; listeners must check
                // isScioConnected to learn whether it was. Flags from an earlier discovery are
                // left as they were.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_FAILED);
                scioGattServicesConnected = false;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.d("on characteristic write - success: " + (status == BluetoothGatt.GATT_SUCCESS));

            // Write results go to the current parser, which relies on resetResponseParser having
            // run in performCommand first.
            handleCharacteristicsWrite(characteristic, status);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            log.d("on characteristic read");
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Reads feed the same path as notifications, so a successful read of the reporter
                // characteristic also reaches the parser.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

                handleCharactersticsChange(characteristic, characteristic.getValue());

            } else {
                log.d("on characteristic read - status in not success, status=" + status);
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            log.d("on characteristic changed: " + characteristic.getUuid().toString());
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

            try {

                // Anything thrown while parsing a notification is caught and logged so it cannot
                // escape the callback; the read path above has no such guard.
                handleCharactersticsChange(characteristic, characteristic.getValue());

            } catch (Exception e) {
                log.d(e.getMessage());
            }

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful read overwrites the cache; a failed one resets it to the -1000
                // unknown marker.
                remoteRssiCache = rssi;
            } else {
                remoteRssiCache = -1000;
            }
        }
    };

    private void handleCharactersticsChange(BluetoothGattCharacteristic characteristic, byte[] data) {
        // Only the reporter characteristic reaches the parser; other notifications, such as the
        // button one, are just broadcast.
        if (GattAttributes.CHARACTERISTIC_REPORTER.equals(characteristic.getUuid().toString())) {
            log.d("on report characteristics changed!");
            responseCommandParser.add(data);

            if (responseCommandParser.isDone()) {
                log.d("done reading response data");
            }
        }
    }

    private void handleCharacteristicsWrite(BluetoothGattCharacteristic characteristic, int status) {
        // Passes only whether the write succeeded; the characteristic is not inspected.
        responseCommandParser.reportCharacteristicWrite(status == BluetoothGatt.GATT_SUCCESS);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // Local broadcast, so only receivers registered with LocalBroadcastManager in this process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final Intent intent = new Intent(action);

        final byte[] data = characteristic.getValue();

        // A null or empty value skips both text extras. EXTRA_DATA holds the bytes decoded with
        // the platform charset, a newline, then the builder's text.
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("", byteChar));

            intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
            intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        }
        // Always added, so receivers must handle a null array here.
        intent.putExtra(EXTRAS_DATA_BYTES, data);
        localBroadcastManager.sendBroadcast(intent);

    }


    @Override
    public void onCreate() {

        super.onCreate();
        log.d("on create");

        // All three handlers use the main looper, so their runnables and messages run on the UI
        // thread.
        handler = new Handler(getApplication().getMainLooper());
        connectionHandler = new Handler(getApplication().getMainLooper());

        serviceKiller = new Handler(getApplication().getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                log.d("service killer: " + message.what);
                switch (message.what) {
                    case SERVICE_CLOSE_GATT: {
                        // close gatt if not binded
                        if (numberOfBinds.intValue() < 1) {
                            log.d("service killer - close gatt");
                            closeGattConnection();
                        }
                        break;
                    }

                    case SERVICE_DIE: {
                        // stop service if not binded
                        if (numberOfBinds.intValue() < 1) {
                            log.d("service killer - stop self");
                            stopSelf();
                        }
                        break;
                    }
                }

                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });

        // Unregistered in onDestroy; the filter accepts only ACTION_DISCONNECT_GATT.
        IntentFilter intentFilter = new IntentFilter(ACTION_DISCONNECT_GATT);
        registerReceiver(disconnectReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        log.d("on start: " + numberOfBinds.intValue());

        // Returns the default start mode from Service; the bind count is only logged here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind hands out the same LocalBinder, which gives in-process clients direct access
        // to this instance.
        log.d("on bind: " + numberOfBinds.incrementAndGet());
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        int numberOfBinds = this.numberOfBinds.decrementAndGet();
        log.d("on unbind: " + numberOfBinds);
        if (numberOfBinds == 0) {
            // Only the change from one client to none schedules a close, two seconds later;
            // serviceKiller rechecks the count then.
            serviceKiller.sendEmptyMessageDelayed(SERVICE_CLOSE_GATT, 2000);
        }

        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again, which is why onRebind also increments the count.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        // Keeps numberOfBinds balanced with onUnbind for clients that bind again.
        log.d("on rebind: " + numberOfBinds.incrementAndGet());

        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        log.d("on destroy called");

        // Pending runnables and messages are dropped before closing, so no delayed close or
        // timeout runs on the destroyed service.
        connectionHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        serviceKiller.removeCallbacksAndMessages(null);
        closeGattConnection();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(disconnectReceiver);
    }

    public void readRemoteRssi() {
        if (mBluetoothGatt == null) {
            log.d("read remote rssi - mBluetoothGatt is null");
            return;
        }
        // The result arrives asynchronously in onReadRemoteRssi, which updates remoteRssiCache;
        // nothing is returned here.
        mBluetoothGatt.readRemoteRssi();
    }


    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initializeBluetoothAdapter() {

        // The manager is looked up once and kept, while the adapter below is fetched again on
        // every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = BLEUtils.getBluetoothManager(this);
            if (mBluetoothManager == null) {
                log.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }


        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            log.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    public boolean isBluetoothAdapterInitialized(boolean initializeIfNeeded) {

        // Lazy check: with initializeIfNeeded true, a missing adapter triggers
        // initializeBluetoothAdapter and its result is returned.
        boolean result = (mBluetoothAdapter != null);

        if (!result && initializeIfNeeded) {
            return initializeBluetoothAdapter();
        }
        return result;
    }

    public boolean isWaitingForConnection() {
        return mBTConnectionState == STATE_CONNECTING;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address, boolean autoConnect) {
        log.d("request connect: " + address + ", auto connect: " + autoConnect);
        // The adapter is initialised on demand, so callers need not call
        // initializeBluetoothAdapter first.
        if (address == null || !isBluetoothAdapterInitialized(true)) {
            log.d("connect - BluetoothAdapter not initialized or address is null");
            return false;
        }
        // A repeat request for the connected device re-sends ACTION_GATT_CONNECTED, so a caller
        // waiting for that broadcast still receives it.
        if (mBTConnectionState == STATE_CONNECTED && isScioConnected() && address.equals(mBluetoothDeviceAddress)) {
            log.d("connect - already connected");
            broadcastUpdate(ACTION_GATT_CONNECTED);
            return true;
        }
        // A pending attempt to any address wins: the call reports success without starting a new
        // attempt or changing the target.
        if (mBTConnectionState == STATE_CONNECTING) {
            log.d("connect - state connecting...");
            return true;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            log.d("Device not found.  Unable to connect.");
            return false;
        }

        // Discovery is cancelled before connecting; the result is only logged.
        boolean discoveringCancelStatus = mBluetoothAdapter.cancelDiscovery();

        log.d("cancel discovery returned: " + discoveringCancelStatus);

        try {
            log.d("request to connect to bluetooth gatt");

            // a client kept from an earlier attempt or device is released before a new one opens
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            mBluetoothGatt = device.connectGatt(getApplicationContext(), autoConnect, mGattCallback);
            mBluetoothDeviceAddress = address;
            mBTConnectionState = STATE_CONNECTING;

            // Clears the timeout of any earlier attempt before the new one is armed.
            connectionHandler.removeCallbacksAndMessages(null);
            // With autoConnect the platform keeps trying indefinitely, so only direct attempts get
            // the SCIO_CONNECTION_WITHOUT_AUTO_CONNECT_TIMEOUT fallback. The fallback resets the
            // state but leaves the client open.
            if (!autoConnect)
                connectionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log.d("too much time passed. auto connect is false. so resetting connection state to disconnected.");
                        if (mBTConnectionState != STATE_CONNECTED) {
                            mBTConnectionState = STATE_DISCONNECTED;
                        }
                    }
                }, SCIO_CONNECTION_WITHOUT_AUTO_CONNECT_TIMEOUT);

            return true;
        } catch (Exception e) {
            // On failure the state is reset and the timeout cleared before deciding whether to
            // rethrow.
            mBTConnectionState = STATE_DISCONNECTED;
            connectionHandler.removeCallbacksAndMessages(null);

            // A DeadObjectException is reported as a false return; any other exception is rethrown
            // wrapped in a RuntimeException.
            if (e instanceof DeadObjectException) {
                log.d("dead object exception for no reason", e);
                return false;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    private void closeGattConnection() {
        // Flags are cleared even when there is no client, so isScioConnected returns false after
        // any close.
        scioConnected = false;
        scioGattServicesConnected = false;

        if (mBluetoothGatt == null) {
            log.d("close gatt connection - mBluetoothGatt is null");
            return;
        }

        log.d("close gatt connection");
        // Notifications are disabled while the client still exists, because
        // setCharacteristicNotification returns early once mBluetoothGatt is null.
        connectToNotificationOnReporter(false);
        connectToScioButton(false);

        // disconnect and close are guarded separately, so close still runs when disconnect throws.
        try {
            mBluetoothGatt.disconnect();
        } catch (Exception e) {
            log.d(e.getMessage());
        }

        try {
            mBluetoothGatt.close();
        } catch (Exception e) {
            log.d(e.getMessage());
        }

        // Nulling the client makes the other methods refuse work until connect creates a new one.
        mBluetoothGatt = null;
        mBTConnectionState = STATE_DISCONNECTED;
        connectionHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!isBluetoothAdapterInitialized(true) || mBluetoothGatt == null) {
            log.d("read characteristic - BluetoothAdapter not initialized or gatt is null");
            return false;
        }

        // Returns whether the read was queued; the data comes later through onCharacteristicRead.
        return mBluetoothGatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!isBluetoothAdapterInitialized(true) || mBluetoothGatt == null) {
            log.d("write characteristics - BluetoothAdapter not initialized or gatt is null");
            return false;
        }

        log.d("write characteristics");

        // The characteristic must already carry its value and write type, as performCommand sets
        // them before calling.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        if (!isBluetoothAdapterInitialized(true) || mBluetoothGatt == null) {
            log.d("set characteristic notification - BluetoothAdapter not initialized or gatt is null");
            return false;
        }

        // Changes only the local notification setting and returns its result; callers in this
        // class ignore that result.
        return mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Returns the SCiO GATT service, using the cached one when available.
     *
     * @return The SCiO service, or null if it was not found.
     */
    public BluetoothGattService getScioService() {

        // A non-null cache is returned without checking that the current client still offers the
        // service.
        if (this.scioGattService != null) {
            log.d("return cached scio service");
            return this.scioGattService;
        }
        BluetoothGattService scioService = getServiceByUUID(GattAttributes.SCIO_SERVICE);

        if (scioService == null) {
            this.scioGattServicesConnected = false;
            log.d("scio service is null");
        } else {
            this.scioGattServicesConnected = true;
            log.d("scio service found");
        }

        // A null lookup is stored too, so the next call retries the lookup instead of returning a
        // stale null.
        this.scioGattService = scioService;
        return this.scioGattService;
    }

    /**
     * Looks up a GATT service on the connected device by its UUID, falling back to scanning
     * the service list.
     *
     * @return The matching service, or null if none was found.
     */
    private BluetoothGattService getServiceByUUID(String serviceId) {
        if (mBluetoothGatt == null) {
            log.d("getservice bluetooth gatt is null");
            return null;
        }

        // A malformed service id makes UUID.fromString throw IllegalArgumentException.
        UUID serviceUUID = UUID.fromString(serviceId);

        // Direct lookup first; the list scan below runs only if this returns null.
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);

        // The fallback compares UUID objects rather than strings, so letter case does not matter
        // here.
        if (service == null) {
            log.d("failed to get service by uuid - will try by list");
            List<BluetoothGattService> services = mBluetoothGatt.getServices();
            if (services.size() == 0) {
                log.d("get services - 0 services returned");
                return null;
            }
            for (BluetoothGattService serviceTemp : services) {
                log.d(" found service: " + serviceTemp.getUuid());

                if (serviceTemp.getUuid().equals(serviceUUID)) {
                    log.d("service found by list");
                    {
                        return serviceTemp;
                    }
                }
            }
            log.d("service has not been found by list");
            return null;
        } else {
            log.d("service by uuid found");
            return service;
        }

    }


    /**
     * Tries a direct UUID lookup, then a scan of the characteristic list, then up to ten more
     * direct lookups with RETRY_SLEEP_TIME between them. At 1 ms per sleep that is about 10 ms of
     * blocking on the caller's thread.
     */
    private BluetoothGattCharacteristic getControlCharacteristic() {
        BluetoothGattCharacteristic characteristic = getControlCharacteristicOnceByUUID();

        if (characteristic != null) {
            log.d("success on get control characteristics by uuid");
            return characteristic;
        }

        characteristic = getControlCharacteristicByList();

        int numberOfRetries = 0;
        while (characteristic == null && numberOfRetries < 10) {
            log.d("getControlCharacteristic, retry number: " + numberOfRetries);
            threadSleep(RETRY_SLEEP_TIME);
            characteristic = getControlCharacteristicOnceByUUID();
            numberOfRetries++;
        }

        log.d("getControlCharacteristic success?: " + (characteristic != null));
        return characteristic;
    }


    /**
     * Scans the service's characteristics for CHARACTERISTIC_CONTROL by string comparison; it
     * returns null if the service or the characteristic is missing.
     */
    private BluetoothGattCharacteristic getControlCharacteristicByList() {
        BluetoothGattService scioService = getScioService();

        if (scioService == null) {
            return null;
        }
        List<BluetoothGattCharacteristic> characteristics = scioService.getCharacteristics();

        if (characteristics.size() == 0) {
            log.d("scan characteristics: no characteristics ");
        }

        for (BluetoothGattCharacteristic characteristic : characteristics) {
            log.d("scan characteristics: " + characteristic.getUuid());

            if (GattAttributes.CHARACTERISTIC_CONTROL.equals(characteristic.getUuid().toString())) {
                log.d("found control characteristics");
                return characteristic;
            }
        }

        return null;

    }


    /**
     * Single direct lookup of the control characteristic. It returns null when the service is
     * unavailable or lacks the characteristic.
     */
    private BluetoothGattCharacteristic getControlCharacteristicOnceByUUID() {
        BluetoothGattService scioService = getScioService();

        if (scioService == null) {
            return null;
        }

        BluetoothGattCharacteristic characteristicControl = scioService.getCharacteristic(
                UUID.fromString(GattAttributes.CHARACTERISTIC_CONTROL));

        if (characteristicControl == null) {
            return null;
        }

        return characteristicControl;
    }

    /**
     * Turns notifications on the reporter characteristic, the source of command responses, on or
     * off.
     */
    private void connectToNotificationOnReporter(boolean connect) {
        connectToNotification(GattAttributes.CHARACTERISTIC_REPORTER, connect);
    }

    /**
     * The result says whether the service and characteristic were found, not whether the
     * notification change itself succeeded.
     */
    private boolean connectToNotification(String charId, boolean connect) {
        BluetoothGattService scioService = getScioService();

        boolean notificationSet = scioService != null;
        BluetoothGattCharacteristic reportCharacteristic = null;

        if (notificationSet) {
            reportCharacteristic = scioService.getCharacteristic(
                    UUID.fromString(charId));

            notificationSet = reportCharacteristic != null;

            if (!notificationSet) {
                log.d("connect to notification on " + charId + " characteristic is null");
            }
        } else {
            log.d("connect to notification on " + charId + " service is null");
        }

        if (notificationSet) {
            log.d("connect to notification on " + charId + " succeed, request " + (connect ? "Connect" : "Disconnect"));
            setCharacteristicNotification(reportCharacteristic, connect);
        } else {
            log.d("failed to connect to notification on " + charId + ", request " + (connect ? "Connect" : "Disconnect"));
        }

        return notificationSet;
    }


    /**
     * A new parser per request discards any partial response left from the previous command.
     */
    private void resetResponseParser(ResponseCommandHandler commandHandler) {
        log.d("reset response parser");
        responseCommandParser = new ResponseCommandParser();
        responseCommandParser.setResponseCommandHandler(commandHandler);
    }

    /**
     * True once the link is up, even before the service has been found.
     */
    public boolean isScioBTOnlyConnected() {
        return scioConnected;
    }

    /**
     * True only when both the link is up and the service has been located; connect uses it to
     * detect an existing connection.
     */
    public boolean isScioConnected() {
        return scioConnected && scioGattServicesConnected;
    }

    private void touchLastCommandPerformed() {
        lastCommandPerformed = System.currentTimeMillis();
    }

    /*
        Clients Functions
     */


    public boolean connectToScioButton(boolean connect) {
        // Notifications are always turned off first, so enabling twice does not stack. A disable
        // request returns true without checking the lookup.
        connectToNotification(GattAttributes.CHARACTERISTIC_BUTTON_PRESSED, false);
        if (connect) {
            return connectToNotification(GattAttributes.CHARACTERISTIC_BUTTON_PRESSED, true);
        }
        return true;
    }


    /**
     * Queues the request or, if the queue was empty, drains it. For each request it throttles,
     * resets the reporter notification and parser, builds the command, and writes it to the
     * control characteristic. It returns false when the request was only queued or no control
     * characteristic was found, and true once the queue is drained. The writes do not wait for the
     * previous response.
     */
    public boolean performCommand(byte commandId, ResponseCommandHandler commandHandler) {

        // Enforces the main-thread rule that the queue handling and the sleeps below depend on.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("performCommand must be called by main (ui) thread");
        }

        if (deviceInfo == null) {
            log.d("device info is null - will switch to default ");
            deviceInfo = DeviceInfo.DEFAULT;
        }

        // Sets how many response messages the handler expects for this command id, taken from the
        // current DeviceInfo.
        final int numberOfResponseCommands = deviceInfo.getNumberOfResponseCommands(commandId);

        commandHandler.setNumberOfCommands(numberOfResponseCommands);
        commandHandler.setRequestedCommandId(commandId);


        log.d("request perform command, commandId: " + commandId + ", number of commands: " + numberOfResponseCommands);


        // A size above one means earlier requests are still queued, so this one only waits; the
        // call that found the queue empty does the writing.
        synchronized (SCiOBLeService.class) {
            commandsQueue.push(commandHandler);

            // there is another command on running
            if (commandsQueue.size() > 1) {
                log.d("command " + commandId + " pushed to queue");
                return false;
            }
        }

        // commands are pushed to the head of the queue, so each poll takes the most recently requested one
        while (!commandsQueue.isEmpty()) {

            ResponseCommandHandler request = commandsQueue.poll();

            byte reqCommandId = request.getRequestedCommandId();

            log.d("perform command gained lock, commandId: " + reqCommandId);

            // Example: a command 0 ms after the last one sleeps SLEEP_TIME_BETWEEN_COMMANDS (1 ms)
            // on the main thread before writing.
            if (System.currentTimeMillis() - lastCommandPerformed < SLEEP_TIME_BETWEEN_COMMANDS) {
                log.d("perform command blocked for " + SLEEP_TIME_BETWEEN_COMMANDS + "ms, commandId: " + reqCommandId);
                threadSleep(SLEEP_TIME_BETWEEN_COMMANDS);
            }

            touchLastCommandPerformed();

            // Notifications are switched off and on again before every command so that the
            // reporter subscription is fresh for the new response.
            connectToNotificationOnReporter(false);
            connectToNotificationOnReporter(true);

            // The parser must be reset before the write, because onCharacteristicWrite and
            // notifications report to whichever parser is current.
            resetResponseParser(request);

            // The command combines the id, the optional payload and the message sequence stored on
            // the handler.
            Command command = new RequestCommandBuilder().setCommand(reqCommandId)
                    .setData(request.getRequestedCommandData()).setSequence(request.getMsgSequance()).build();


            log.d("" + command);


            BluetoothGattCharacteristic controlCharacteristic = getControlCharacteristic();

            // Returning here leaves any remaining requests in the queue without writing them.
            if (controlCharacteristic == null) {
                return false;
            }


            controlCharacteristic.setValue(command.getBytes());

            // Requests that allow timeouts start a SCIO_COMMUNICATION_TIMEOUT timer; the others
            // clear any timer on the new parser.
            if (request.isAllowTimeout()) {
                responseCommandParser.initTimeoutTimer(SCIO_COMMUNICATION_TIMEOUT);
            }
            else {
                responseCommandParser.clearTimeoutTimer();
            }
            // The write type comes from the handler, so the performReady and performFileDownload
            // variants can use writes without response.
            controlCharacteristic.setWriteType(request.getWriteType());
            writeCharacteristic(controlCharacteristic);
        }
        return true;
    }

    /**
     * Uses a write without response for this command id.
     */
    public boolean performReadyForWR(ResponseCommandHandler handler) {
        handler.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return performCommand(CommandIDs.READY_FOR_WR, handler);
    }

    public boolean performClearReadyForWR(ResponseCommandHandler handler) {
        handler.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return performCommand(CommandIDs.CLEAR_READY_FOR_WR, handler);
    }

    public boolean performReadDeviceId(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.READ_DEVICE_ID, handler);
    }

    /**
     * Sends the same command id as performSpectrum; the two differ only in name.
     */
    public boolean performWhiteReference(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.SAMPLE_SPECTRUM, handler);
    }

    public boolean performSpectrum(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.SAMPLE_SPECTRUM, handler);
    }

    public boolean performReadStatus(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.READ_DEVICE_STATUS, handler);
    }

    public boolean performReadBattery(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.READ_BATTERY_STATE, handler);
    }

    public boolean performReadTemperature(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.READ_TEMPERATURE, handler);
    }

    public boolean performReadFileList(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.READ_FILE_LIST, handler);
    }


    public boolean performReadFileHeader(int fileBlockIndex, ResponseCommandHandler handler) {
        // The index is encoded as 4 little-endian bytes; for example, 5 becomes 05 00 00 00.
        byte[] b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(fileBlockIndex).array();
        handler.setRequestedCommandData(b);

        return performCommand(CommandIDs.READ_FILE_HEADER, handler);
    }

    public boolean performReadDeviceBleId(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.READ_BLE_ID, handler);
    }

    public boolean performResetDevice(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.RESET_DEVICE, handler);
    }

    public boolean performResetLed(ResponseCommandHandler handler) {
        try {
            // Sends the LED command with an empty payload. Any exception, including the
            // main-thread check in performCommand, is rethrown wrapped in a RuntimeException.
            byte[] bytes = new byte[]{};
            handler.setRequestedCommandData(bytes);
            return performCommand(CommandIDs.SET_INDICATION_LED, handler);
        } catch (Exception e) {
            log.d("failed to perform write user device name command", e);
            throw new RuntimeException(e);
        }
    }

    public boolean performWriteBle(int version, ResponseCommandHandler handler) {
        // The cast keeps only the low 16 bits, stored little-endian; for example, 0x0102 becomes
        // 02 01, and 65537 becomes 01 00.
        byte[] bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) version).array();
        handler.setRequestedCommandData(bytes);
        return performCommand(CommandIDs.WRITE_BLE, handler);
    }

    public boolean performSetParameter(int parameter, int value, ResponseCommandHandler handler) {
        // Five bytes: the parameter's low byte, then the value as a little-endian int. For
        // example, parameter 3 with value 1 gives 03 01 00 00 00.
        byte[] bytes = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) parameter).putInt(value).array();
        handler.setRequestedCommandData(bytes);
        return performCommand(CommandIDs.PARAMETER_SET, handler);
    }

    public boolean performReadBle(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.READ_BLE, handler);
    }

    public boolean performReadBleStatus(ResponseCommandHandler handler) {
        return performCommand(CommandIDs.READ_BLE_STATUS, handler);
    }

    public boolean performWriteUserDeviceName(String deviceName, ResponseCommandHandler handler) {
        try {
            // Characters outside US-ASCII become the charset's replacement byte. A null name
            // throws, and the catch below rethrows it wrapped.
            byte[] bytes = deviceName.getBytes("US-ASCII");

            // Names longer than 16 bytes are cut to the first 16; shorter ones are sent at their
            // own length without padding.
            if (bytes.length > 16) {
                bytes = Arrays.copyOf(bytes, 16);
            }
            handler.setRequestedCommandData(bytes);
            return performCommand(CommandIDs.WRITE_USER_DEVICE_NAME, handler);
        } catch (Exception e) {
            log.d("failed to perform write user device name command", e);
            throw new RuntimeException(e);
        }
    }

    public boolean performFileDownload(byte[] content, int sequenceNumberIndex, ResponseCommandHandler handler) {
        handler.setRequestedCommandData(content);
        // The sequence is cast to a byte, so indexes wrap modulo 256; for example, 300 becomes 44.
        handler.setMsgSequance((byte) sequenceNumberIndex);
        handler.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // File chunks use writes without response and start no timeout timer, so no chunk is
        // abandoned after SCIO_COMMUNICATION_TIMEOUT.
        handler.setIsAllowTimeout(false);
        return performCommand(CommandIDs.FILE_DOWNLOAD, handler);
    }


    /**
     * Lets clients in the same process call the service directly once bound.
     */
    public class LocalBinder extends Binder {
        public SCiOBLeService getService() {
            return SCiOBLeService.this;
        }
    }

    private void threadSleep(long timeToSleep) {
        log.d("thread sleep for " + timeToSleep + "");
        try {
            // Blocks the calling thread, which is the main thread when called from performCommand.
            // An interruption is logged and swallowed.
            Thread.sleep(timeToSleep);
        } catch (Exception e) {
            log.d("thread sleep exception", e);
        }
    }

    /**
     * Stops the started service; the platform keeps it alive while clients remain bound.
     */
    public static void destroy(Context appContext) {
        log.d("request for destroy");
        appContext.stopService(new Intent(appContext, SCiOBLeService.class));
    }

    /**
     * Uses a global broadcast, which reaches disconnectReceiver in a running instance; the close
     * itself happens later on the main thread.
     */
    public static void disconnectGatt(Context appContext) {
        log.d("request for disconnectGatt");
        appContext.sendBroadcast(new Intent(ACTION_DISCONNECT_GATT));
    }

    /**
     * Restores every static cache to its unknown marker.
     */
    public static void clearDeviceInfoCache() {
        remoteRssiCache = -1000;
        chargePercentCache = -1;
        healthPercentCache = -1;
        healthStatusCache = -1;
        chargingStatusCache = -1;
        connectionsBTCache = 0;
        voltageCache = -1;
    }

    /**
     * A null argument selects DeviceInfo.DEFAULT, so performCommand always has response counts to
     * look up.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            log.d("set new device info to default device info");
            this.deviceInfo = DeviceInfo.DEFAULT;
            return;
        }

        log.d("set new device info: " + deviceInfo);
        this.deviceInfo = deviceInfo;
    }
}
