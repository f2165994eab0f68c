/*
 * Manages one spectrometer device at a fixed Bluetooth address: it binds a ScioServiceConnection,
 * receives that connection's GATT callbacks, and runs device operations as a queue of Task steps,
 * one command at a time. Public methods such as scan, calibrate and readBattery add one or more
 * tasks to the shared tasks list under executionLock and call execScioTasks, which starts the loop
 * only if none is running. execNextTask takes the head and posts it to nextCommandHandler on the
 * main looper, where a handler method sends the service command; that command's response callback
 * calls execNextTask again to move on. Timeouts, and some errors, call clearAllTasks instead,
 * which empties the queue and sends onError to pending callbacks that implement IError. Results,
 * calibration data, identifiers and counters are kept in ScioDevicePreferences, and user callbacks
 * are mostly posted back to the main looper.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.logging.LogglyProvider;
import com.jalvotec.android.scioconnection.DeviceInfo;
import com.jalvotec.android.scioconnection.ScioServiceConnection;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.BleIDResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.DeviceIdResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.receiver.ScioGattUpdateReceiver;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.scioconnection.utils.Utils;
import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceExternalLightScanHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileHeaderHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileListHandler;
import com.jalvotec.android.sdk.config.ScioCommands;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.config.ScioParameter;
import com.jalvotec.android.sdk.model.CalibrationThresholds;
import com.jalvotec.android.sdk.model.ScioBattery;
import com.jalvotec.android.sdk.model.ScioCalibrationReading;
import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioReading;
import com.github.tony19.timber.loggly.LogglyTree;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements the GATT update receiver so the connection can report connect, disconnect, service
 * discovery and button events here; doConnect registers this instance on each new connection, and
 * disconnectDevice sets the receiver back to null before unbinding.
 */
@SuppressWarnings("ALL")
public class ScioInternalDevice implements ScioGattUpdateReceiver.GattUpdateReceiver {
	private String scanSample;
	/**
	 * Dark spectrum, the first response of SCAN_EXTERNAL_LIGHT_DARK. SCAN_EXTERNAL_LIGHT_SAMPLE
	 * pairs both of its readings with it, so the dark step has to run before the sample step,
	 * which is the order externalLightScan queues them in.
	 */
	private String scanDark;
	/**
	 * Sample spectrum taken from the second response of CALIBRATE_EXTERNAL_LIGHT_SAMPLE and used
	 * as the sample of the white reference built in that step.
	 */
	private String calibrationSample;
	/**
	 * Dark spectrum saved by CALIBRATE_EXTERNAL_LIGHT_DARK. The sample step of the same
	 * externalLightCalibrate sequence reads it later; the value stays set between calls.
	 */
	private String calibrationDark;

	/**
	 * Only records the request; the device parameter is sent later. readId sends it when
	 * identifiers are missing, and onScioServicesDiscovered sends it when they are stored and the
	 * device has not yet confirmed the change.
	 */
	public void setDisableGradient(boolean disableGradient) {
		isDisableGradient = disableGradient;
	}

	/**
	 * Returns the confirmed state, not the requested flag. It becomes true only after a
	 * DISABLE_GRADIENT command succeeds, and goes back to false when one times out or fails.
	 */
	public boolean isGradientDisabled() {
		return isGradientDisabled;
	}

	/**
	 * Returned by the queueing methods. EXECUTING means no task loop was running at call time.
	 * QUEUED means the new tasks wait behind a running loop. REJECTED means renameDevice refused
	 * the input before queueing.
	 */
	public enum State {QUEUED, EXECUTING, REJECTED};

	private static final Logger log = Logger.getLogger(ScioInternalDevice.class);
	/**
	 * Guards tasks, isTaskRunning and lastExecutionTime. It is reentrant because the public
	 * queueing methods hold it while calling execScioTasks, which locks it again and then calls
	 * execNextTask, which locks it a third time.
	 */
	private final Lock executionLock;
	/**
	 * Each requestScioTimeout posts a message with this 30000 ms delay. If nothing removes the
	 * message first, handlerScioTimeout clears the whole task queue.
	 */
	public static final long SCIO_COMMUNICATION_TIMEOUT = 30000; // time out for requesting any Scio operation
	private ScioDevicePreferences preferences;
	private String address;
	private Context context;
	private boolean isConnected;
	private int deviceBleFwVersion;
	private String deviceBleName;
	private ScioServiceConnection scioServiceConnection;
	/**
	 * Last battery values read from the device; getScioInternalBattery swaps in a -1 placeholder
	 * while nothing is read or the device is disconnected.
	 */
	private ScioInternalBattery scioInternalBattery;
	/**
	 * Shared calibration result that the calibration steps fill in one after another: temperature
	 * before, white reference, then temperature after.
	 */
	private ScioCalibrationReading scioCalibrationReading;
	/**
	 * First-in first-out queue of pending steps. Methods add at the tail and execNextTask takes
	 * from the head; the only exception is the service-unavailable path in nextCommandHandler,
	 * which puts a task back at the head.
	 */
	private LinkedList<Task> tasks = new LinkedList<>();
	/**
	 * Set to true when execScioTasks starts a loop, and back to false when execNextTask finds the
	 * queue empty or clearAllTasks runs. getState and the stuck check both read it.
	 */
	private boolean isTaskRunning=false;
	/**
	 * Optional listeners, each called only when set; doConnect replaces
	 * scioServiceConnectedCallback on every call.
	 */
	private ScioDeviceCallback scioServicesDiscoveredCallback;
	private ScioDeviceCallback scioServicesDiscoveredFailed;
	private ScioDeviceConnectHandler scioServiceConnectedCallback;
	private ScioDeviceCallback scioDisconnectCallback;
	private ScioDeviceCallback buttonPressedCallback;
	/**
	 * Starts true and is switched off by connect before doConnect runs. Every connection opened
	 * through connect therefore has auto connect on disconnect turned off.
	 */
	private boolean hasAutoConnectOnDisconnect = true;
	private boolean isDisableGradient = false;
	private boolean isGradientDisabled = false;
	/**
	 * Time at which execScioTasks last started the loop. It is not updated per step, so the stuck
	 * check measures the whole run of a queue.
	 */
	private long lastExecutionTime;

	/**
	 * If a loop is marked running, a new execScioTasks call made more than 10000 ms after that
	 * loop started restarts dispatch. For example, a loop started 12 s ago is treated as stuck,
	 * while one started 4 s ago is left alone.
	 */
	private static final int MAX_EXECUTION_TIME_MILLISEC = 10000;
	/**
	 * These are the what values of timeout messages; requestScioTimeout and clearScioTimout match
	 * on them. When one fires, only SCIO_CONNECT gets its own report, an onTimeout to the connect
	 * callback.
	 */
	private static final int SCIO_CONNECT							= 1000;		// message id for scio timeout
	private static final int SCIO_CALIBRATION					= 1001;		// message id for scio timeout
	private static final int SCIO_SCAN								= 1002;		// message id for scio timeout

	/**
	 * Holds the periodic reconnect runnable on the main looper. connect's outcome callbacks,
	 * onScioConnected, onScioConnectFailed, onScioDisconnected and disconnectDevice all remove
	 * every callback on it, which ends the retry loop.
	 */
	private Handler reconnectHandler = new Handler(Looper.getMainLooper());

	/**
	 * Keeps the application context rather than the one passed in, so the instance does not hold
	 * on to the caller's context. No connection is opened here; that happens in connect.
	 */
	public ScioInternalDevice(Context context, String address) {
		this.address = address;
		this.context = context.getApplicationContext();
		Timber.plant(new LogglyTree("YOUR_LOGGLY_TOKEN"));
		preferences = new ScioDevicePreferences(context);
		preferences.handleScioAddressChanged(address);
		executionLock = new ReentrantLock();

		isConnected = false;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setScioServicesDiscoveredCallback(ScioDeviceCallback scioServicesDiscoveredCallback) {
		this.scioServicesDiscoveredCallback = scioServicesDiscoveredCallback;
	}

	public void setScioServicesDiscoveredFailedCallback(ScioDeviceCallback scioServicesDiscoveredFailed) {
		this.scioServicesDiscoveredFailed = scioServicesDiscoveredFailed;
	}

	public int getFirmwareVersion() {
		return preferences.getFirmwareVersion();
	}

	public TemperatureResponseCommandHandler.DeviceTemperature getLastTemperature() {
		return preferences.getLastTemperature();
	}

	/**
	 * Requires an earlier doConnect, because scioServiceConnection stays null until the first
	 * connect call.
	 */
	public void reconnect() {
		scioServiceConnection.reconnect();
	}

	/**
	 * Opens a connection and retries it until an outcome arrives. The wrapped callback removes the
	 * reconnect runnable on connected, failed or timeout before passing the result on, and
	 * setupReconnect meanwhile calls reconnect every 2000 ms. For example, if no outcome comes for
	 * 7 s, reconnect has run at about 2, 4 and 6 s.
	 */
	public void connect(final ScioDeviceConnectHandler scioServiceConnectedCallback) {
		// Cancels any retry loop left from an earlier connect, so two loops do not run at once.
		reconnectHandler.removeCallbacksAndMessages(null);
		disableAutoConnectOnDisconnect();
		doConnect(new ScioDeviceConnectHandler() {
			@Override
			public void onConnected() {
				reconnectHandler.removeCallbacksAndMessages(null);
				scioServiceConnectedCallback.onConnected();
			}

			@Override
			public void onConnectFailed() {
				reconnectHandler.removeCallbacksAndMessages(null);
				scioServiceConnectedCallback.onConnectFailed();
			}

			@Override
			public void onTimeout() {
				reconnectHandler.removeCallbacksAndMessages(null);
				scioServiceConnectedCallback.onTimeout();
			}
		});
		// Armed after doConnect, so the first reconnect comes 2000 ms after binding started.
		setupReconnect(AUTO_CONNECT_TIMEOUT);
	}

	/**
	 * Delay in milliseconds between the reconnect attempts started by connect.
	 */
	private final static long AUTO_CONNECT_TIMEOUT = 2000;

	/**
	 * Reposts itself after each reconnect, so it keeps firing every timeout ms until
	 * removeCallbacksAndMessages(null) is called on reconnectHandler.
	 */
	private void setupReconnect(final long timeout) {
		reconnectHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				reconnect();
				setupReconnect(timeout);
			}
		}, timeout);
	}

	/**
	 * Builds a new ScioServiceConnection for the address on each call, registers this instance for
	 * its callbacks and binds it. The connect timeout is armed before binding. If bind returns
	 * false, onConnectFailed is reported and the device disconnects; a thrown exception is logged
	 * and reported as a failure without disconnecting.
	 */
	private void doConnect(final ScioDeviceConnectHandler scioServiceConnectedCallback) {
		this.scioServiceConnectedCallback = scioServiceConnectedCallback;
		DeviceInfo deviceInfo = new DeviceInfo(address);
		scioServiceConnection = new ScioServiceConnection(address);
		scioServiceConnection.setGattUpdateReceiver(this);
		scioServiceConnection.setDeviceInfo(deviceInfo);
		// The flag has to be copied onto each new connection object, because a fresh one is made
		// on every call.
		if (!hasAutoConnectOnDisconnect) {
			scioServiceConnection.disableAutoConnectOnDisconnect();
		}
        // The SCIO_CONNECT message is removed only by the no-argument clearScioTimout. The
        // connection callbacks, setConnected, disconnectDevice and an empty-queue execNextTask
        // call it; if none does within 30 s, handlerScioTimeout reports onTimeout.
        requestScioTimeout(SCIO_CONNECT);
		try {
			if (!scioServiceConnection.bind(context)) {
				if (scioServiceConnectedCallback != null) scioServiceConnectedCallback.onConnectFailed();
				disconnect();
			}
		} catch (Exception e) {
			logException(e, "doConnect");
			if (scioServiceConnectedCallback != null) scioServiceConnectedCallback.onConnectFailed();
		}
	}

	public void disconnect() {
		this.disconnect(false);
	}

	/**
	 * With forceDestroyScioService set to true, disconnectDevice also destroys the service after
	 * unbinding; the no-argument overload passes false.
	 */
	public void disconnect(boolean forceDestroyScioService) {
		disconnectDevice(forceDestroyScioService);
	}

	public String getAddress() {
        return address;
    }

	public String getId() {
		return preferences.getAptinaId();
	}

	public void disableAutoConnectOnDisconnect() {
		hasAutoConnectOnDisconnect = false;
	}

    public String getBleId() {
        return preferences.getDeviceBleId();
    }

	public String getImage2SpecTag() {
        return preferences.getI2S();
    }

	/**
	 * The message carries no data; its what is the request id. Two requests with the same id leave
	 * two pending messages, and clearScioTimout(id) removes both.
	 */
	private boolean requestScioTimeout(int uniqueRequestId) {
		log.d("request scio timeout for requestid: " + uniqueRequestId);
		return handlerScioTimeout.sendEmptyMessageDelayed(uniqueRequestId, SCIO_COMMUNICATION_TIMEOUT);
	}

	private void clearScioTimout(int uniqueRequestId) {
		log.d("clear scio timeout for requestid: " + uniqueRequestId);
		handlerScioTimeout.removeMessages(uniqueRequestId);
	}

	/**
	 * Removes every pending timeout, including the connect one. clearAllTasks, by contrast,
	 * removes only the scan and calibration ids.
	 */
	private void clearScioTimout() {
		log.d("clear all scio timeouts");
		handlerScioTimeout.removeCallbacksAndMessages(null);
	}

	/**
	 * Runs each dispatched Task on the main looper and picks the handler method by taskId. Each
	 * handler method sends one service command and moves the queue on from its response callback,
	 * so only one queued command is in flight while the loop runs. The same handler also carries
	 * the executeCallback runnables and the chained steps of the set-parameter methods.
	 */
	private Handler nextCommandHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// If the service connection is gone, every pending task and the one in hand (put back
			// first, as execNextTask took it off the queue) is dropped (IError callbacks get
			// onError) and any messages already posted are removed. This keeps later tasks from
			// being run against a null service.
			if (!isScioServiceAvailable(scioServiceConnection)) {
				log.e("can't execute scio command. scio service NOT ACTIVE");
				tasks.addFirst((Task) msg.obj);
				clearAllTasks();
				nextCommandHandler.removeCallbacksAndMessages(null);
				return;
			}

			// msg.obj is the Task that execNextTask removed from the queue, and msg.what holds the
			// same id.
			Task task = (Task)msg.obj;
			log.d("handle message: " + task.taskId);

            switch (task.taskId) {
                case ScioCommands.CALIBRATE_1:
                    handleCalibrate1(task);
                    break;
                case ScioCommands.CALIBRATE_2:
                    handleCalibrate2(task);
                    break;
                case ScioCommands.CALIBRATE_3:
                    handleCalibrate3(task);
                    break;
                case ScioCommands.CALIBRATE_EXTERNAL_LIGHT_DARK:
                    handleCalibrateExternalLightDark(task);
                    break;
                case ScioCommands.CALIBRATE_EXTERNAL_LIGHT_SAMPLE:
                    handleCalibrateExternalLightSample(task);
                    break;
                case ScioCommands.SCAN_1:
                    handleScan1(task);
                    break;
                case ScioCommands.SCAN_2:
                    handleScan2(task);
                    break;
                case ScioCommands.SCAN_EXTERNAL_LIGHT_DARK:
                    handleExternalLightDarkScan(task);
                    break;
                case ScioCommands.SCAN_EXTERNAL_LIGHT_SAMPLE:
                    handleExternalLightSampleScan(task);
                    break;
                case ScioCommands.BLE_ID:
                    handleBleId(task); // also read device's firmware revision
                    break;
                case ScioCommands.DSP_ID:
                    handleDspId(); // also read device's firmware revision
                    break;
                case ScioCommands.DISABLE_GRADIENT:
                    handleDisableGradient();
                    break;
                case ScioCommands.CLEAR_READY_FOR_WHITE_REFERENCE:
                    handleClearReadyForWR();
                    break;
                case ScioCommands.READY_FOR_WHITE_REFERENCE:
                    handleReadyForWR();
                    break;
                case ScioCommands.READ_BATTERY:
                    handleReadBattery(task);
                    break;
                case ScioCommands.READ_BATTERY_INTERNAL:
                    handleReadBatteryInternal(task);
                    break;
                case ScioCommands.RESET_LED:
                    handleResetLed(task);
                    break;
                case ScioCommands.RENAME_DEVICE:
                    handleRenameDevice(task);
                    break;
                case ScioCommands.RESET_DEVICE:
                    handleResetDevice(task);
                    break;
                case ScioCommands.READ_BLE:
                    handleReadBle(task);
                    break;
                case ScioCommands.WRITE_BLE:
                    handleWriteBle(task);
                    break;
                case ScioCommands.SET_PARAMETER:
                    // Set-parameter tasks carry their key and value as a ScioParameter in
                    // task.data.
                    handleSetParameter((ScioParameter) task.data);
                    break;
                case ScioCommands.READ_FILE_LIST_INTERNAL:
                    // The boolean decides whether reading the list finishes connecting: false for
                    // a caller's request, true for the firmware file list read during connection.
                    performReadFileList(task, false);
                    break;
                case ScioCommands.READ_FILE_HEADER_INTERNAL:
                    performReadFileHeader(task);
                    break;
                case ScioCommands.READ_FIRMWARE_FILELIST:
                    performReadFileList(task, true);
                    break;
                default:
                    break;
            }
		}
	};

	/**
	 * Fires when a timeout requested by id was not cleared in time. It drops all queued tasks,
	 * which sends onError to pending IError callbacks, and for SCIO_CONNECT alone it also calls
	 * onTimeout on the connect callback. Returning false lets Handler go on to its own
	 * handleMessage.
	 */
	private Handler handlerScioTimeout = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			log.d("Scio timeout: " + msg);
			clearAllTasks();
			switch (msg.what) {
				case SCIO_CONNECT:
					if (scioServiceConnectedCallback != null) scioServiceConnectedCallback.onTimeout();
					break;
			}
			return false;
		}
	});

    public String getFirmwareFileVersions() {
        return preferences.getScioFileVersions();
    }

    /**
     * Uses a new ScioInternalCloud on each call, sets the given access token on it, then asks it
     * to update the calibration thresholds.
     */
    public void updateCalibrationLimits(String accessToken) {
        ScioInternalCloud cloud = new ScioInternalCloud(context);
        cloud.setAccessToken(accessToken);
        cloud.handleUpdateCalibrationThresholds();
    }

	/**
	 * Ends the retry loop, then finishes connecting only when the image-to-spec tag and the id are
	 * both stored. If either is missing it returns; the READ_FIRMWARE_FILELIST task that
	 * onScioServicesDiscovered queues through readId then completes the connection. A stored list
	 * that is null or "[]" is read again first, and that read calls setConnected.
	 */
	@Override
	public void onScioConnected() {
		reconnectHandler.removeCallbacksAndMessages(null);
		log.d("ScioDevice::onScioConnected entered");
		if (preferences.getI2S() == null || getId() == null) return;
        if (preferences.getScioFileVersions() == null || preferences.getScioFileVersions().equals("[]")) {
            readFileList();
        } else {
            setConnected();
        }
	}

	@Override
	public void onScioConnectFailed() {
		reconnectHandler.removeCallbacksAndMessages(null);
		log.d("ScioDevice::onScioConnectFailed entered");
		// Timeouts and tasks are dropped before the failure is reported, so the connect timeout
		// cannot also report onTimeout afterwards.
		clearScioTimout();
		clearAllTasks();
		if (scioServiceConnectedCallback != null) scioServiceConnectedCallback.onConnectFailed();
	}

	@Override
	public void onScioDisconnected() {
		reconnectHandler.removeCallbacksAndMessages(null);
		log.d("ScioDevice::onScioDisconnected entered");
		// Set before clearing, so isConnected already reads false when the pending tasks' onError
		// calls and the disconnect callback run.
		isConnected = false;
		clearScioTimout();
		clearAllTasks();
		if (scioDisconnectCallback != null) scioDisconnectCallback.execute();
	}

	/**
	 * If the service is bound, turns on the button callback. Then it either queues readId when
	 * identifiers are missing, or queues the gradient change when one was requested and not yet
	 * confirmed. The discovered callback runs straight after queueing, before those tasks finish.
	 */
	@Override
	public void onScioServicesDiscovered() {
		log.d("ScioDevice::onScioServicesDiscovered entered");
		if (scioServiceConnection != null && scioServiceConnection.getScioService() != null) {
			log.d("isScioConnected=" + scioServiceConnection.getScioService().isScioConnected());
			log.d("isScioBTOnlyConnected=" + scioServiceConnection.getScioService().isScioBTOnlyConnected());
			log.d("connecting to scio button callback...");
			scioServiceConnection.getScioService().connectToScioButton(true);
		}

        if (preferences.getI2S() == null || getId() == null) {
            readId();
        } else {
            if (isDisableGradient && !isGradientDisabled) {
                disableGradient();
            }
        }

		if (scioServicesDiscoveredCallback != null) scioServicesDiscoveredCallback.execute();
	}

	@Override
	public void onScioServicesDiscoveredFailed() {
		clearScioTimout();
		clearAllTasks();
		if (scioServicesDiscoveredFailed != null) scioServicesDiscoveredFailed.execute();
	}

	@Override
	public void onScioButtonPressed() {
		log.d("ScioDevice::onScioButtonPressed entered");
		if (buttonPressedCallback != null) buttonPressedCallback.execute();
	}

	/**
	 * Read before the new tasks are added, so it describes the loop as the caller found it: QUEUED
	 * when a loop was already running, EXECUTING when this call starts one.
	 */
	@NonNull
	private State getState() {
		return isTaskRunning ? State.QUEUED : State.EXECUTING;
	}

	/**
	 * Posts user callbacks to the main looper, so they run there after the current message and
	 * outside executionLock.
	 */
	private void executeCallback(Runnable runnable) {
		nextCommandHandler.post(runnable);
	}

	/**
	 * Queues the temperature check SCAN_1 and the spectrum step SCAN_2 with the same callback
	 * while holding the lock, so no other caller can queue a task between them. SCAN_1 removes
	 * SCAN_2 when calibration is needed or the temperature read fails.
	 */
	public State scan(final ScioDeviceScanHandler cb) {
		executionLock.lock();
		State state = getState();
		try{
			Task task = new Task();
			task.callback = cb;
			task.taskId = ScioCommands.SCAN_1;
			Task task1 = new Task();;
			task1.callback = cb;
			task1.taskId = ScioCommands.SCAN_2;
			tasks.add(task);
			tasks.add(task1);
			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	public void setButtonPressedCallback(ScioDeviceCallback callback) {
		buttonPressedCallback = callback;
	}

	public void setScioDisconnectCallback(ScioDeviceCallback callback) {
		scioDisconnectCallback = callback;
	}

	/**
	 * True for any status other than NO_NEED, for example NEVER before the first calibration.
	 */
	public boolean isNeedToCalibrate() {
		return isCalibrationNeeded() != CalibrateStatus.NO_NEED;
	}

	/**
	 * Queues seven steps with one callback: temperature check, AUTO_EXPOSURE_PARAM 0, LED_CURRENT
	 * 600, dark spectrum, AUTO_EXPOSURE_PARAM 1, LED_CURRENT 0, sample spectrum. The dark spectrum
	 * is taken with the first pair of values and the sample after they are set back. A failed
	 * set-parameter step clears the whole queue, so the later steps do not run.
	 */
	public State externalLightScan(final ScioDeviceExternalLightScanHandler cb) {
		executionLock.lock();
		State state = getState();
		try{
			Task task11 = new Task();
			task11.callback = cb;
			task11.taskId = ScioCommands.SCAN_1;
			tasks.add(task11);

			Task task80 = new Task();
			task80.callback = cb;
			task80.taskId = ScioCommands.SET_PARAMETER;
			task80.data = new ScioParameter(ScioParameter.AUTO_EXPOSURE_PARAM, 0);
			tasks.add(task80);

			Task task801 = new Task();;
			task801.callback = cb;
			task801.taskId = ScioCommands.SET_PARAMETER;
			task801.data = new ScioParameter(ScioParameter.LED_CURRENT, 600);
			tasks.add(task801);

			Task task13 = new Task();
			task13.callback = cb;
			task13.taskId = ScioCommands.SCAN_EXTERNAL_LIGHT_DARK;
			tasks.add(task13);

			Task task80a = new Task();
			task80a.callback = cb;
			task80a.taskId = ScioCommands.SET_PARAMETER;
			task80a.data = new ScioParameter(ScioParameter.AUTO_EXPOSURE_PARAM, 1);
			tasks.add(task80a);

			Task task80b = new Task();;
			task80b.callback = cb;
			task80b.taskId = ScioCommands.SET_PARAMETER;
			task80b.data = new ScioParameter(ScioParameter.LED_CURRENT, 0);
			tasks.add(task80b);

			Task task14 = new Task();
			task14.callback = cb;
			task14.taskId = ScioCommands.SCAN_EXTERNAL_LIGHT_SAMPLE;
			tasks.add(task14);

			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	/**
	 * Sends three firmware thresholds one after another as parameters 2, 3 and 4, outside the task
	 * queue; each step is sent only after the previous one succeeded. For example, factors 0.5 and
	 * 0.2 give (int)(0.5*3895) = 1947, the fixed 3700, and (int)(0.2*3895+200) = 979. A timeout at
	 * any step calls reset(), and the method returns EXECUTING straight away.
	 */
	public State setFirmwareThresholds(float exposureWeaknessFactor, float exposureSaturationDarkFactor) {

		final int exposureWeaknessTh = (int)(exposureWeaknessFactor * 3895);
		final int exposureSaturationTh = 3700;
		final int exposureSaturationDarkTh = (int)(exposureSaturationDarkFactor * 3895+200);

		scioServiceConnection.getScioService().performSetParameter(
				2,
				exposureWeaknessTh,
				new ResponseCommandHandler() {
					@Override
					public void onCommandComplete(boolean success, LinkedList<ResponseCommand> rcs) {
						if (success) {
							Toast.makeText(context, "Set exposureWeaknessTh to " + exposureWeaknessTh, Toast.LENGTH_SHORT).show();
							// The new thread only posts the next step to nextCommandHandler, so
							// the next command is sent from the main looper rather than from
							// inside this response callback.
							new Thread(new Runnable() {
								@Override
								public void run() {
									nextCommandHandler.post(new Runnable() {
										@Override
										public void run() {
											scioServiceConnection.getScioService().performSetParameter(
													3,
													exposureSaturationTh,
													new ResponseCommandHandler() {
														@Override
														public void onCommandComplete(boolean success, LinkedList<ResponseCommand> rcs) {
															if (success) {
																Toast.makeText(context, "Set exposureSaturationTh to " + exposureSaturationTh, Toast.LENGTH_SHORT).show();
																new Thread(new Runnable() {
																	@Override
																	public void run() {
																		nextCommandHandler.post(new Runnable() {
																			@Override
																			public void run() {
																				scioServiceConnection.getScioService().performSetParameter(
																						4,
																						exposureSaturationDarkTh,
																						new ResponseCommandHandler() {
																							@Override
																							public void onCommandComplete(boolean success, LinkedList<ResponseCommand> rcs) {
																								if (success) {
																									Toast.makeText(context, "Set exposureSaturationDarkTh to " + exposureSaturationDarkTh, Toast.LENGTH_SHORT).show();
																									log.d("Firmware params set.");
																								}
																							}

																							@Override
																							public void onTimeout() {
																								reset();
																							}
																						}
																				);
																			}
																		});
																	}
																}).start();
															}
														}

														@Override
														public void onTimeout() {
															reset();
														}
													}
											);
										}
									});
								}
							}).start();
						}
					}

					@Override
					public void onTimeout() {
						reset();
					}
				}
		);

		return State.EXECUTING;
	}

	/**
	 * Sends parameter 8 with value 1, then parameter 5 with ledCurrentValue, outside the task
	 * queue. The handler gets onSuccess or onError from the second step, and onTimeout (after
	 * reset()) from a timeout at either step. If the first step completes without success, the
	 * second step is not sent.
	 */
	public State toExternalLightMode(final ScioDeviceCallbackHandler handler, final int ledCurrentValue) {
		scioServiceConnection.getScioService().performSetParameter(
				8,
				1,
				new ResponseCommandHandler() {
					@Override
					public void onCommandComplete(boolean success, LinkedList<ResponseCommand> rcs) {
						if (success) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									nextCommandHandler.post(new Runnable() {
										@Override
										public void run() {
											scioServiceConnection.getScioService().performSetParameter(
													5,
													ledCurrentValue,
													new ResponseCommandHandler() {
														@Override
														public void onCommandComplete(boolean success, LinkedList<ResponseCommand> rcs) {
															if (success) {
																log.d("toExternalLightMode - Firmware params set.");
																if (handler != null) handler.onSuccess();
															}
															else {
																if (handler != null) handler.onError();
															}
														}

														@Override
														public void onTimeout() {
															reset();
															if (handler != null) handler.onTimeout();
														}
													}
											);
										}
									});
								}
							}).start();
						}
					}

					@Override
					public void onTimeout() {
						reset();
						if (handler != null) handler.onTimeout();
					}
				}
		);

		return State.EXECUTING;
	}

	/**
	 * Sends parameter 8 with value 1, the same first step as toExternalLightMode, outside the task
	 * queue. Success reports onSuccess; a timeout calls reset() and then onTimeout.
	 */
	public State toAutoExposureMode(final ScioDeviceCallbackHandler handler) {
		scioServiceConnection.getScioService().performSetParameter(
				8,
				1,
				new ResponseCommandHandler() {
					@Override
					public void onCommandComplete(boolean success, LinkedList<ResponseCommand> rcs) {
						if (success) {
							if (success) {
								log.d("toAutoExposureMode - Firmware params set.");
								if (handler != null) handler.onSuccess();
							}
							else {
								if (handler != null) handler.onError();
							}
						}
					}

					@Override
					public void onTimeout() {
						reset();
						if (handler != null) handler.onTimeout();
					}
				}
		);

		return State.EXECUTING;
	}

	/**
	 * Queues CALIBRATE_1 (temperature before), CALIBRATE_2 (white reference spectrum) and
	 * CALIBRATE_3 (temperature after, then store), all with one callback. The calibration reading
	 * is created only when absent, so later calibrations fill in the same object that
	 * getScioCalibrationReading returns.
	 */
	public State calibrate(final ScioDeviceCalibrateHandler cb) {
		executionLock.lock();
		State state = getState();
		try{
			if (scioCalibrationReading == null) scioCalibrationReading = new ScioCalibrationReading();
			Task task = new Task();
			task.callback = cb;
			task.taskId = ScioCommands.CALIBRATE_1;
			tasks.add(task);
			Task task2 = new Task();;
			task2.callback = cb;
			task2.taskId = ScioCommands.CALIBRATE_2;
			tasks.add(task2);
			Task task3 = new Task();;
			task3.callback = cb;
			task3.taskId = ScioCommands.CALIBRATE_3;
			tasks.add(task3);
			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	/**
	 * Queues eight steps: temperature before, AUTO_EXPOSURE_PARAM 0 and LED_CURRENT 600, the dark
	 * spectrum, AUTO_EXPOSURE_PARAM 1 and LED_CURRENT 0, the sample spectrum that builds the white
	 * reference, and finally CALIBRATE_3, which reads the temperature again and stores the
	 * calibration. CALIBRATE_2 is not used in this sequence.
	 */
	public State externalLightCalibrate(final ScioDeviceCalibrateHandler cb) {
		executionLock.lock();
		State state = getState();
		try{
			if (scioCalibrationReading == null) scioCalibrationReading = new ScioCalibrationReading();

			Task task1 = new Task();
			task1.callback = cb;
			task1.taskId = ScioCommands.CALIBRATE_1;
			tasks.add(task1);

			Task task60 = new Task();
			task60.callback = cb;
			task60.taskId = ScioCommands.SET_PARAMETER;
			task60.data = new ScioParameter(ScioParameter.AUTO_EXPOSURE_PARAM, 0);
			tasks.add(task60);

			Task task61 = new Task();;
			task61.callback = cb;
			task61.taskId = ScioCommands.SET_PARAMETER;
			task61.data = new ScioParameter(ScioParameter.LED_CURRENT, 600);
			tasks.add(task61);

			Task task5 = new Task();;
			task5.callback = cb;
			task5.taskId = ScioCommands.CALIBRATE_EXTERNAL_LIGHT_DARK;
			tasks.add(task5);

			Task task60a = new Task();
			task60a.callback = cb;
			task60a.taskId = ScioCommands.SET_PARAMETER;
			task60a.data = new ScioParameter(ScioParameter.AUTO_EXPOSURE_PARAM, 1);
			tasks.add(task60a);

			Task task61a = new Task();;
			task61a.callback = cb;
			task61a.taskId = ScioCommands.SET_PARAMETER;
			task61a.data = new ScioParameter(ScioParameter.LED_CURRENT, 0);
			tasks.add(task61a);

			Task task7 = new Task();;
			task7.callback = cb;
			task7.taskId = ScioCommands.CALIBRATE_EXTERNAL_LIGHT_SAMPLE;
			tasks.add(task7);

			Task task3 = new Task();;
			task3.callback = cb;
			task3.taskId = ScioCommands.CALIBRATE_3;
			tasks.add(task3);

			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	/**
	 * Rejects a name whose US-ASCII encoding is empty or longer than 16 bytes. It then calls
	 * cb.onError on the caller's thread and returns REJECTED without queueing. For example, ""
	 * gives 0 bytes and a 17-letter name gives 17 bytes, and both are rejected. Characters outside
	 * ASCII are encoded as replacement bytes, so they count toward the limit.
	 */
	public State renameDevice(String name, final ScioDeviceCallbackHandler cb) {
		try {
			byte[] nameBytes = name.getBytes("US-ASCII");
			if (nameBytes.length <= 0 || nameBytes.length > 16) {
				cb.onError();
				return State.REJECTED;
			}
		} catch (UnsupportedEncodingException e) {
			logException(e, "renameDevice");
			cb.onError();
			return State.REJECTED;
		}
		executionLock.lock();
		State state = getState();
		try{
			Task task = new Task();
			task.callback = cb;
			task.taskId = ScioCommands.RENAME_DEVICE;
			task.data = name;
			tasks.add(task);
			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	/**
	 * Returns a placeholder with every field set to -1 when nothing has been read or the device is
	 * not connected, replacing any cached value. readBattery treats the negative health percent as
	 * a reason to query the device.
	 */
	public ScioInternalBattery getScioInternalBattery() {
		if (scioInternalBattery == null || !isConnected()) {
			scioInternalBattery = new ScioInternalBattery(-1, -1, -1, -1, -1);
		}
		return scioInternalBattery;
	}

	/**
	 * Checks four reasons in a fixed order and returns the first one found: never calibrated
	 * (negative timestamp, or a missing white sample, dark sample, tag or id), time since the
	 * white reference, scans since calibration, then temperature drift. A threshold of zero or
	 * less switches its check off. The block is synchronized on preferences so its values are read
	 * together with the other blocks locked on that object.
	 */
	public CalibrateStatus isCalibrationNeeded() {
		synchronized (preferences) {
			float temperatureNow = preferences.getLastTemperature().getAptinaTemperature();
			log.d("ScioDevice::isCalibrationNeeded lastScanTemperature=" + temperatureNow);
			Long whiteReferenceTimestamp = preferences.getWhiteReferenceTimestamp();
			String calibrationWhiteReference = preferences.getWhiteReferenceSample();
			String calibrationBlackReference = preferences.getWhiteReferenceDarkSample();
			CalibrationThresholds calibrationThresholds = preferences.getCalibrationThresholds();

			if (whiteReferenceTimestamp < 0 || calibrationWhiteReference == null || calibrationBlackReference == null || getImage2SpecTag() == null || getId() == null) {
				log.d("calibrate needed for - never calibrated");
				return CalibrateStatus.NEVER;
			}

			// For example, a time threshold of 3600000 ms with the white reference taken 4000000
			// ms ago returns TIME_THRESHOLD, and the log shows 60 minutes.
			if (calibrationThresholds.getTime() > 0 && System.currentTimeMillis() - whiteReferenceTimestamp > calibrationThresholds.getTime()) {
				log.d("calibration needed for - " + calibrationThresholds.getTime()/1000/60 + " minutes past since last wr");
				return CalibrateStatus.TIME_THRESHOLD;
			}

			int numberOfScansSinceLastCalibration = preferences.getNumberOfScansSinceLastCalibration();
			// Uses >=, so with a limit of 20 the check fires as soon as the stored count reaches
			// 20.
			if (calibrationThresholds.getScans() > 0 && numberOfScansSinceLastCalibration >= calibrationThresholds.getScans()) {
				log.d("calibration needed for - " + calibrationThresholds.getScans() + " passed without white reference");
				return CalibrateStatus.EXCEED_SCANS_LIMIT;
			}

			float lastWhiteReferenceTemperature = preferences.getWhiteReferenceTemperature();
			float threshold = calibrationThresholds.getTemperature();
			log.d("ScioDevice::isCalibrateNeeded white reference lastScanTemperature=" + lastWhiteReferenceTemperature);
			log.d("ScioDevice::isCalibrateNeeded threshold=" + threshold);
			// Compares against the last stored temperature, which SCAN_1 writes just before
			// calling this. For example, 38.0 now against 31.5 at the white reference, with a
			// threshold of 5, is a drift of 6.5 and returns TEMP_THRESHOLD.
			if (threshold > 0 && Math.abs(temperatureNow - lastWhiteReferenceTemperature) > threshold) {
				log.d("calibration needed for - threshold of " + threshold + " lastScanTemperature passed");
				return CalibrateStatus.TEMP_THRESHOLD;
			}

			return CalibrateStatus.NO_NEED;
		}
	}

	public ScioCalibrationReading getScioCalibrationReading() {
		return scioCalibrationReading;
	}

	/**
	 * Rebuilds the stored white reference. It returns null when the sample or dark spectrum is
	 * missing; a missing gradient sample is passed on as null instead.
	 */
	public ScioInternalReading getLastWhiteReference() {
		synchronized (preferences) {
			String sample = preferences.getWhiteReferenceSample();
			String dark = preferences.getWhiteReferenceDarkSample();
			String sampleGradient = preferences.getWhiteReferenceSampleGradient();
			long timeMillis = preferences.getWhiteReferenceTimestamp();
			return sample == null || dark == null ? null : new ScioInternalReading(this, sample, dark, sampleGradient, timeMillis, true);
		}
	}

	/**
	 * Both the connection and its bound service must exist before a task command can be sent.
	 */
	private boolean isScioServiceAvailable(ScioServiceConnection scioServiceConnection) {
		return scioServiceConnection != null && scioServiceConnection.getScioService() != null;
	}

	public State resetLed(final ScioDeviceCallbackHandler cb) {
		executionLock.lock();
		State state = getState();
		try{
			Task task = new Task();
			task.taskId = ScioCommands.RESET_LED;
			task.callback = cb;
			tasks.add(task);
			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	/**
	 * Answers from the cache when the cache holds a health percent of 0 or more and the last
	 * device read was at most 10000 ms ago. In that case it calls cb.onSuccess on the caller's
	 * thread and returns EXECUTING without queueing. For example, a read 4 s ago is reused, but
	 * one 11 s ago, or any call while disconnected (which yields the -1 placeholder), queues
	 * READ_BATTERY.
	 */
	public State readBattery(final ScioDeviceBatteryHandler cb) {
		executionLock.lock();
		State state = getState();
		try{
			// check internal battery
			ScioInternalBattery internalBattery = getScioInternalBattery();
			if (internalBattery.getHealthPercent() < 0 || System.currentTimeMillis() - preferences.getLastBatteryRead() > 10000) {
				Task task = new Task();
				task.taskId = ScioCommands.READ_BATTERY;
				task.callback = cb;
				tasks.add(task);
				execScioTasks();
			} else {
				cb.onSuccess(new ScioBattery(getFirmwareVersion(), internalBattery));
				return State.EXECUTING;
			}
		} finally {
			executionLock.unlock();
		}
		return state;
	}

    /**
     * Queues a file list read for the caller. With trySetConnected false, its handler reports the
     * JSON list and then moves the queue on.
     */
    public State readFileList(final ScioInternalFileListHandler cb) {
        executionLock.lock();
        State state = getState();
        try{
            Task task = new Task();
            task.taskId = ScioCommands.READ_FILE_LIST_INTERNAL;
            task.callback = cb;
            tasks.add(task);

            execScioTasks();
        } finally {
            executionLock.unlock();
        }
        return state;
    }

    /**
     * Queues the read used while connecting. It has no callback, and its handler calls
     * setConnected once the list is stored.
     */
    private State readFileList() {
        executionLock.lock();
        State state = getState();
        try{
            Task task = new Task();
            task.taskId = ScioCommands.READ_FIRMWARE_FILELIST;
            tasks.add(task);

            execScioTasks();
        } finally {
            executionLock.unlock();
        }
        return state;
    }

    /**
     * The index is boxed into task.data and unboxed again by performReadFileHeader.
     */
    public State readFileHeader(final int fileIndex, final ScioInternalFileHeaderHandler cb) {
        executionLock.lock();
        State state = getState();
        try{
            Task task = new Task();
            task.taskId = ScioCommands.READ_FILE_HEADER_INTERNAL;
            task.data = fileIndex;
            task.callback = cb;
            tasks.add(task);

            execScioTasks();
        } finally {
            executionLock.unlock();
        }
        return state;
    }

	/**
	 * Uses the same cache rule as the other readBattery overload, but answers with the raw
	 * ScioInternalBattery. It queues READ_BATTERY_INTERNAL, whose handler also updates the
	 * service's static battery fields.
	 */
	public State readBattery(final ScioInternalDeviceBatteryHandler cb) {
		executionLock.lock();
		State state = getState();
		try{
			// check internal battery
			ScioInternalBattery internalBattery = getScioInternalBattery();
			if (internalBattery.getHealthPercent() < 0 || System.currentTimeMillis() - preferences.getLastBatteryRead() > 10000) {
				Task task = new Task();
				task.taskId = ScioCommands.READ_BATTERY_INTERNAL;
				task.callback = cb;
				tasks.add(task);
				execScioTasks();
			} else {
				cb.onSuccess(internalBattery);
				return State.EXECUTING;
			}
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	/**
	 * Both this method and connectToScioButton need an earlier connect, since they dereference
	 * scioServiceConnection; they do nothing while its service is not bound.
	 */
	public void readRemoteRssi() {
		if (scioServiceConnection.getScioService() != null) {
			scioServiceConnection.getScioService().readRemoteRssi();
		}
	}

	public void connectToScioButton(boolean isOn) {
		if (scioServiceConnection.getScioService() != null) {
			scioServiceConnection.getScioService().connectToScioButton(isOn);
		}
	}

	public boolean isWaitingForConnection() {
		return scioServiceConnection.isWaitingForConnection();
	}

	/**
	 * Queues the command with no callback. Its handler moves the queue on whether or not the
	 * command completed.
	 */
	public State readyForWR() {
		executionLock.lock();
		State state = getState();
		try{
			Task task = new Task();
			task.taskId = ScioCommands.READY_FOR_WHITE_REFERENCE;
			tasks.add(task);
			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	public State clearReadyForWR() {
		executionLock.lock();
		State state = getState();
		try{
			Task task = new Task();
			task.taskId = ScioCommands.CLEAR_READY_FOR_WHITE_REFERENCE;
			tasks.add(task);
			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	/**
	 * Reads a static field on the service class, so every instance returns the same value.
	 */
	public int getRemoteRssi() {
		return SCiOBLeService.remoteRssiCache;
	}

	public State resetDevice(final ResponseCommandHandler cb) {
		executionLock.lock();
		State state = getState();
		try{
			Task task = new Task();
			task.taskId = ScioCommands.RESET_DEVICE;
			task.callback = cb;
			tasks.add(task);
			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	public State readBle(final ResponseCommandHandler cb) {
		executionLock.lock();
		State state = getState();
		try{
			Task task = new Task();
			task.taskId = ScioCommands.READ_BLE;
			task.callback = cb;
			tasks.add(task);
			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	/**
	 * The log lines around the lock show when a caller is waiting on executionLock.
	 */
	public State readBleId(final BleIDResponseCommandHandler cb) {
		log.d("readBleId start");
		log.d("readBleId: BEFORE lock");
		executionLock.lock();
		log.d("readBleId: AFTER lock");
		State state = getState();
		try{
			Task task = new Task();
			task.taskId = ScioCommands.BLE_ID;
			task.callback = cb;
			tasks.add(task);
			execScioTasks();
		} finally {
			log.d("readBleId: BEFORE UNlock");
            executionLock.unlock();
			log.d("readBleId: AFTER UNlock");
        }
		return state;
	}

	/**
	 * The int is boxed into task.data and unboxed again by handleWriteBle.
	 */
	public State writeBle(int data, final ResponseCommandHandler cb) {
		executionLock.lock();
		State state = getState();
		try{
			Task task = new Task();
			task.taskId = ScioCommands.WRITE_BLE;
			task.callback = cb;
			task.data = data;
			tasks.add(task);
			execScioTasks();
		} finally {
			executionLock.unlock();
		}
		return state;
	}

	/**
	 * Last step of connecting. It removes every timeout (including the connect one) and all queued
	 * tasks, copies the stored firmware version and the gradient request into the connection's
	 * DeviceInfo, marks the device connected and reports onConnected. Any exception reports
	 * onConnectFailed and then disconnects, destroying the service.
	 */
	private void setConnected() {

		clearScioTimout();
		clearAllTasks();

		try {
			// Only logged; connecting goes on, with the requested flag passed to DeviceInfo.
			if (isDisableGradient && !isGradientDisabled) {
				log.e("FATAL! requested to disable gradient BUT gradient not disabled via param!");
			}
			scioServiceConnection.getDeviceInfo().setVersion(preferences.getFirmwareVersion());
			scioServiceConnection.getDeviceInfo().setDisableGradientSampling(isDisableGradient);
			isConnected = true;
			// execute callback
			if (scioServiceConnectedCallback != null) scioServiceConnectedCallback.onConnected();
		} catch (Exception e) {
			log.d("Error connecting to scio device");
			logException(e, "setConnected");
			if (scioServiceConnectedCallback != null) scioServiceConnectedCallback.onConnectFailed();
			disconnect(true);
		}

	}

	/**
	 * When the queue is empty, ends the loop by clearing isTaskRunning and every timeout.
	 * Otherwise it removes the head and sends it as a message rather than running it, so the task
	 * runs on the main looper after the caller returns and the lock is released.
	 */
	private void execNextTask() {

		executionLock.lock();
		try{
			if (tasks.isEmpty()) {
				log.d("Task list is empty");
				isTaskRunning=false;
				clearScioTimout();
				return;
			}
			Task nextTask = tasks.removeFirst();
			Message msg = Message.obtain();
			msg.obj = nextTask;
			msg.what = nextTask.taskId;
			nextCommandHandler.sendMessage(msg);
		} finally {
			executionLock.unlock();
		}

	}

	/**
	 * Starts the loop unless one is marked running. A running loop older than
	 * MAX_EXECUTION_TIME_MILLISEC is treated as stuck, and dispatch restarts from the current head
	 * even if an earlier command is still waiting for its response.
	 */
	private void execScioTasks() {

		executionLock.lock();
		try{

			if (isTaskRunning) { // stuck mechanism for task lists running more than 10 seconds
				if (lastExecutionTime <= 0 || System.currentTimeMillis() - lastExecutionTime <= MAX_EXECUTION_TIME_MILLISEC) {
					log.d("Task loop is already running. last execution started " + (System.currentTimeMillis() - lastExecutionTime) + "ms");
					return;
				} else {
					log.d("Task loop is stuck! trying to execute again...");
				}
			}
			lastExecutionTime = System.currentTimeMillis();
			isTaskRunning=true;
			execNextTask();

		} finally {
			executionLock.unlock();
		}

	}

	/**
	 * Each pending callback that implements IError gets onError on a new thread of its own, so
	 * those calls have no set order and do not run on the main looper. The task in flight has
	 * already left the queue, so its callback is not called here.
	 */
	private void clearAllTasks() {

		executionLock.lock();
		try{
			for (final Task task : tasks) {
				if (task.callback instanceof IError) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							((IError)task.callback).onError();
						}
					}).start();
				}
			}
			// Only the scan and calibration timeouts are cleared here; a pending connect timeout
			// is left to fire.
			tasks.clear();
			clearScioTimout(SCIO_SCAN);
			clearScioTimout(SCIO_CALIBRATION);
			// Marks the loop stopped so the next queueing call starts a fresh one.
			isTaskRunning=false;
		} finally {
			executionLock.unlock();
		}

	}

	/**
	 * Queues only the parameter change; its handler sets isGradientDisabled when it succeeds.
	 */
	private void disableGradient() {
		executionLock.lock();
		try{
			Task task = new Task();
			task.taskId = ScioCommands.DISABLE_GRADIENT;
			tasks.add(task);

			execScioTasks();
		} finally {
			executionLock.unlock();
		}
	}

	/**
	 * Queues the identifier reads used while connecting: the BLE id (with tag and firmware
	 * revision), the DSP id, the gradient change when requested, and the firmware file list, whose
	 * handler calls setConnected. None of these tasks carries a callback, so clearAllTasks reports
	 * nothing for them.
	 */
	private void readId() {
		executionLock.lock();
		try{
			Task task = new Task();
			task.taskId = ScioCommands.BLE_ID;
			Task task1 = new Task();
			task1.taskId = ScioCommands.DSP_ID;
			Task task12 = new Task();
			task12.taskId = ScioCommands.DISABLE_GRADIENT;
			Task task6 = new Task();
			task6.taskId = ScioCommands.READ_FIRMWARE_FILELIST;

			tasks.add(task);
			tasks.add(task1);

			if (isDisableGradient) {
			    tasks.add(task12);
			}

			tasks.add(task6);
			execScioTasks();
		} finally {
			executionLock.unlock();
		}
	}

	/**
	 * Stops the retry loop and drops queued tasks, then detaches this instance from the connection
	 * before unbinding, so later events from that connection do not reach it. Whether or not
	 * unbinding throws, the device is marked disconnected, timeouts and tasks are cleared again
	 * and the disconnect callback runs. With no connection, only the first two steps happen.
	 */
	private void disconnectDevice(boolean destroyScioService) {
		reconnectHandler.removeCallbacksAndMessages(null);
		clearAllTasks();
		if (scioServiceConnection != null) {
			scioServiceConnection.setGattUpdateReceiver(null);
			try {
				scioServiceConnection.unbind(context);
				isConnected = false;
				clearScioTimout();
				clearAllTasks();
				if (destroyScioService) SCiOBLeService.destroy(context);
				if (scioDisconnectCallback != null) scioDisconnectCallback.execute();
			} catch (Exception e) {
				isConnected = false;
				logException(e, "disconnectDevice");
				clearScioTimout();
				clearAllTasks();
				if (scioDisconnectCallback != null) scioDisconnectCallback.execute();
			}
		}
	}

	/**
	 * Takes the scan spectrum under the SCIO_SCAN timeout. The response list holds the reference
	 * spectrum, then the sample, whose first 32-bit word is the scan status, then an optional
	 * background. The reading goes to the caller, and the scan count is raised, which feeds
	 * isCalibrationNeeded.
	 */
	private void handleScan2(final Task task) {

		log.d("======= scan_2 ============");

		requestScioTimeout(SCIO_SCAN);

        scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {

			@Override
			protected void onCommandCompleted(int status) {
				super.onCommandCompleted(status);
				// An intermediate status of 1 is passed on as onLightOff before the final result
				// arrives.
				if (status == 1) {

					final ScioDeviceScanHandler scioDeviceScanHandler = (ScioDeviceScanHandler) task.callback;
					if (scioDeviceScanHandler != null) {
						executeCallback(new Runnable() {
							@Override
							public void run() {
								scioDeviceScanHandler.onLightOff();
							}
						});
					}

				}
			}

			@Override
			public void onCommandComplete(boolean completed, final LinkedList<ResponseCommand> rcs) {
				clearScioTimout(SCIO_SCAN);
				log.d("Perform scan spectrum done");
				String referenceSample = rcs.get(0).getDataAsBase64();
				String scanSample = rcs.get(1).getDataAsBase64();
				int scanStatus = (int)rcs.get(1).getU32(0);
				String scanBackground = null;
				if (rcs.size() > 2) scanBackground = rcs.get(2).getDataAsBase64();
				preferences.increaseNumberOfScans();
				final ScioInternalReading reading = new ScioInternalReading(ScioInternalDevice.this, scanSample, referenceSample, scanBackground, false);
				reading.setStatus(scanStatus);

                final ScioDeviceScanHandler scioDeviceScanHandler = (ScioDeviceScanHandler) task.callback;
                if (scioDeviceScanHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceScanHandler.onSuccess(new ScioReading(reading));
						}
					});
				}
                execNextTask();
			}

			@Override
			public void onTimeout() {
				clearScioTimout(SCIO_SCAN);
				log.d("scan_2: Timeout");
				// Drops every queued task, so the loop stops here instead of moving on; the error
				// path below moves on to the next task instead.
				clearAllTasks();
				final ScioDeviceScanHandler scioDeviceScanHandler = (ScioDeviceScanHandler) task.callback;
				if (scioDeviceScanHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceScanHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {
				clearScioTimout(SCIO_SCAN);
				final ScioDeviceScanHandler scioDeviceScanHandler = (ScioDeviceScanHandler) task.callback;
				if (scioDeviceScanHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceScanHandler.onError();
						}
					});
				}
				execNextTask();
			}
		});
	}

	/**
	 * Stores the first response as scanDark for the sample step and tells the caller the dark part
	 * is done. An error here clears all tasks, so the parameter and sample steps queued after it
	 * do not run.
	 */
	private void handleExternalLightDarkScan(final Task task) {

		log.d("======= scan External Light Dark ============");

		requestScioTimeout(SCIO_SCAN);

		scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {

			@Override
			public void onCommandComplete(boolean completed, final LinkedList<ResponseCommand> rcs) {
				clearScioTimout(SCIO_SCAN);
				log.d("Perform scan External Light Dark spectrum done");
				scanDark = rcs.get(0).getDataAsBase64();

				final ScioDeviceExternalLightScanHandler scioDeviceScanHandler = (ScioDeviceExternalLightScanHandler) task.callback;
				if (scioDeviceScanHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceScanHandler.onDarkCompleted();
						}
					});
				}
				execNextTask();
			}

			@Override
			public void onTimeout() {
				log.d("scan External Light Dark: Timeout");
				clearAllTasks();
				final ScioDeviceExternalLightScanHandler scioDeviceScanHandler = (ScioDeviceExternalLightScanHandler) task.callback;
				if (scioDeviceScanHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceScanHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {
				clearScioTimout(SCIO_SCAN);
				// This callback is cast to the external-light scan handler type, as in the
				// timeout path.
				final ScioDeviceExternalLightScanHandler scioDeviceScanHandler = (ScioDeviceExternalLightScanHandler) task.callback;
				if (scioDeviceScanHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceScanHandler.onError();
						}
					});
				}
				clearAllTasks();
			}
		});
	}

	/**
	 * Builds two readings from one response, both using scanDark as the dark spectrum: the first
	 * from the reference spectrum and the second from the sample, each given the same status word.
	 * The caller receives them as a pair through the external-light handler.
	 */
	private void handleExternalLightSampleScan(final Task task) {

		log.d("======= scan External Light Sample ============");

		requestScioTimeout(SCIO_SCAN);

		scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {

			@Override
			protected void onCommandCompleted(int status) {
				super.onCommandCompleted(status);
				if (status == 1) {

					final ScioDeviceScanHandler scioDeviceScanHandler = (ScioDeviceScanHandler) task.callback;
					if (scioDeviceScanHandler != null) {
						executeCallback(new Runnable() {
							@Override
							public void run() {
								scioDeviceScanHandler.onLightOff();
							}
						});
					}

				}
			}

			@Override
			public void onCommandComplete(boolean completed, final LinkedList<ResponseCommand> rcs) {
				clearScioTimout(SCIO_SCAN);
				log.d("=== Perform scan external light sample done ===");
				String referenceSample = rcs.get(0).getDataAsBase64();
				String scanSample = rcs.get(1).getDataAsBase64();
				int scanStatus = (int)rcs.get(1).getU32(0);
				String scanBackground = null;
				if (rcs.size() > 2) scanBackground = rcs.get(2).getDataAsBase64();
				preferences.increaseNumberOfScans();
				final ScioInternalReading referenceReading = new ScioInternalReading(ScioInternalDevice.this, referenceSample, scanDark, scanBackground, false);
				final ScioInternalReading reading = new ScioInternalReading(ScioInternalDevice.this, scanSample, scanDark, scanBackground, false);
				referenceReading.setStatus(scanStatus);
				reading.setStatus(scanStatus);

				final ScioDeviceExternalLightScanHandler scioDeviceScanHandler = (ScioDeviceExternalLightScanHandler) task.callback;
				if (scioDeviceScanHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceScanHandler.onSuccess(new ScioReading(referenceReading), new ScioReading(reading));
						}
					});
				}
				execNextTask();
			}

			@Override
			public void onTimeout() {
				clearScioTimout(SCIO_SCAN);
				log.d("scan external light sample: Timeout");
				clearAllTasks();
				final ScioDeviceScanHandler scioDeviceScanHandler = (ScioDeviceScanHandler) task.callback;
				if (scioDeviceScanHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceScanHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {
				clearScioTimout(SCIO_SCAN);
				final ScioDeviceScanHandler scioDeviceScanHandler = (ScioDeviceScanHandler) task.callback;
				if (scioDeviceScanHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceScanHandler.onError();
						}
					});
				}
				execNextTask();
			}
		});
	}

	/**
	 * Reads the device temperature under the SCIO_SCAN timeout, stores it, and then asks
	 * isCalibrationNeeded whether the spectrum step may run. When calibration is needed, or the
	 * read did not complete, the caller is told and clearScanTasks removes the queued SCAN_2
	 * before the queue moves on, so whatever task was queued after the scan runs next.
	 */
	private void handleScan1(final Task task) {

		log.d("======= scan_1 ============");

		requestScioTimeout(SCIO_SCAN);

		scioServiceConnection.getScioService().performReadTemperature(new TemperatureResponseCommandHandler() {
			@Override
			public void onTemperature(boolean completed, DeviceTemperature dt) {
				clearScioTimout(SCIO_SCAN);
				log.d("Scan temperature read - done");
				if (completed) {
					preferences.storeLastTemperature(dt);
					if (isCalibrationNeeded() != CalibrateStatus.NO_NEED) {
						log.d("Can not scan. Calibration is needed");
						// Tells the caller to calibrate, then drops only this scan's remaining
						// task.
						final ScioDeviceScanHandler scioDeviceScanHandler = (ScioDeviceScanHandler) task.callback;
						if (scioDeviceScanHandler != null) {
							executeCallback(new Runnable() {
								@Override
								public void run() {
									scioDeviceScanHandler.onNeedCalibrate();
								}
							});
						}
						clearScanTasks();
					}
				}
				else {
					final ScioDeviceScanHandler scioDeviceScanHandler = (ScioDeviceScanHandler) task.callback;
					if (scioDeviceScanHandler != null) {
						executeCallback(new Runnable() {
							@Override
							public void run() {
								scioDeviceScanHandler.onError();
							}
						});
					}
					clearScanTasks();
				}
				execNextTask();
			}

			@Override
			public void onTimeout() {
				clearScioTimout(SCIO_SCAN);
				log.d("scan_1: Timeout");
				// Unlike the other paths, the timeout callback below is called directly rather
				// than posted with executeCallback.
				clearAllTasks();
				((ScioDeviceScanHandler) task.callback).onTimeout();
			}

			@Override
			public void onError() {
				clearScioTimout(SCIO_SCAN);
				final ScioDeviceScanHandler scioDeviceScanHandler = (ScioDeviceScanHandler) task.callback;
				if (scioDeviceScanHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceScanHandler.onError();
						}
					});
				}
				clearScanTasks();
				execNextTask();
			}
		});
	}

	/**
	 * Reads the temperature after the white reference, then stores it and the filled calibration
	 * reading through preferences, and only after that reports onSuccess. An incomplete read
	 * reports onError without storing anything. The queue moves on in both cases.
	 */
	private void handleCalibrate3(final Task task) {

		log.d("======= calibrate_3 ============");

		requestScioTimeout(SCIO_CALIBRATION);

		scioServiceConnection.getScioService().performReadTemperature(new TemperatureResponseCommandHandler() {
			@Override
			public void onTemperature(boolean completed, DeviceTemperature dt) {
				clearScioTimout(SCIO_CALIBRATION);
				log.d("Calibration second temperature read - done");
				if (completed) {
					scioCalibrationReading.setAfterTemperature(dt.getAptinaTemperature());
					preferences.storeLastTemperature(dt);
					preferences.storeCalibrationData(scioCalibrationReading);

					final ScioDeviceCalibrateHandler scioDeviceCalibrateHandle = (ScioDeviceCalibrateHandler) task.callback;
					if (scioDeviceCalibrateHandle != null) {
						executeCallback(new Runnable() {
							@Override
							public void run() {
								scioDeviceCalibrateHandle.onSuccess();
							}
						});
					}

				} else {

					final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
					if (scioDeviceCalibrateHandler != null) {
						executeCallback(new Runnable() {
							@Override
							public void run() {
								scioDeviceCalibrateHandler.onError();
							}
						});
					}

				}
				execNextTask();
			}

			@Override
			public void onTimeout() {
				log.d("calibrate_3: Timeout");
				clearAllTasks();
				final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
				if (scioDeviceCalibrateHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCalibrateHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {
				clearScioTimout(SCIO_CALIBRATION);
				final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
				if (scioDeviceCalibrateHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCalibrateHandler.onError();
						}
					});
				}
				execNextTask();
			}
		});
	}

	/**
	 * Takes the white reference spectrum and stores it in the shared calibration reading, using
	 * the second response as sample, the first as reference and an optional third as background.
	 * Success sends nothing to the caller and moves on to CALIBRATE_3.
	 */
	private void handleCalibrate2(final Task task) {

		log.d("======= calibrate_2 ============");

		requestScioTimeout(SCIO_CALIBRATION);

		scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {
			@Override
			public void onCommandComplete(boolean completed, LinkedList<ResponseCommand> rcs) {
				clearScioTimout(SCIO_CALIBRATION);
				log.d("Perform calibration spectrum done");
				String referenceSample = rcs.get(0).getDataAsBase64();
				String scanSample = rcs.get(1).getDataAsBase64();
				String scanBackground = null;
				if (rcs.size() > 2) scanBackground = rcs.get(2).getDataAsBase64();
				scioCalibrationReading.setWhiteReference(new ScioInternalReading(ScioInternalDevice.this, scanSample, referenceSample, scanBackground, true));

				execNextTask();
			}

			@Override
			public void onTimeout() {
				log.d("calibrate_2: Timeout");
				clearAllTasks();
				final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
				if (scioDeviceCalibrateHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCalibrateHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {
				clearScioTimout(SCIO_CALIBRATION);
				final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
				if (scioDeviceCalibrateHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCalibrateHandler.onError();
						}
					});
				}
				// Removes the remaining calibration steps, so CALIBRATE_3 does not store a
				// calibration without a new white reference.
				clearCalibrationTasks();
				execNextTask();
			}
		});
	}

	/**
	 * Keeps the first response as calibrationDark for the sample step. An error clears all tasks,
	 * so the final execNextTask finds the queue empty and ends the loop.
	 */
	private void handleCalibrateExternalLightDark(final Task task) {

		log.d("======= calibrate External Light Dark ============");

		requestScioTimeout(SCIO_CALIBRATION);

		scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {

			@Override
			public void onCommandComplete(boolean completed, final LinkedList<ResponseCommand> rcs) {
				clearScioTimout(SCIO_CALIBRATION);
				log.d("Perform calibration External Light Dark spectrum done");
				calibrationDark = rcs.get(0).getDataAsBase64();

				execNextTask();
			}

			@Override
			public void onTimeout() {
				log.d("calibrate External Light Dark: Timeout");
				clearAllTasks();
				final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
				if (scioDeviceCalibrateHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCalibrateHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {
				clearScioTimout(SCIO_CALIBRATION);
				final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
				if (scioDeviceCalibrateHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCalibrateHandler.onError();
						}
					});
				}
				clearAllTasks();
				execNextTask();
			}
		});
	}

	/**
	 * Builds the white reference from the second response of this spectrum and the dark kept by
	 * the previous step, with an optional third response as background. The first response is not
	 * used.
	 */
	private void handleCalibrateExternalLightSample(final Task task) {

		log.d("======= calibrate extenral light sample ============");

		requestScioTimeout(SCIO_CALIBRATION);

		scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {

			@Override
			public void onCommandComplete(boolean completed, final LinkedList<ResponseCommand> rcs) {
				clearScioTimout(SCIO_CALIBRATION);
				log.d("Perform extenrla light sample calibration spectrum done");
				calibrationSample = rcs.get(1).getDataAsBase64();
				String scanBackground = null;
				if (rcs.size() > 2) scanBackground = rcs.get(2).getDataAsBase64();
				scioCalibrationReading.setWhiteReference(new ScioInternalReading(ScioInternalDevice.this, calibrationSample, calibrationDark, scanBackground, true));

				execNextTask();
			}

			@Override
			public void onTimeout() {
				log.d("calibrate_2: Timeout");
				clearAllTasks();
				final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
				if (scioDeviceCalibrateHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCalibrateHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {
				clearScioTimout(SCIO_CALIBRATION);
				final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
				if (scioDeviceCalibrateHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCalibrateHandler.onError();
						}
					});
				}
				clearAllTasks();
				execNextTask();
			}
		});
	}

	/**
	 * Records the temperature before calibration in the shared reading, then moves the queue on.
	 */
	private void handleCalibrate1(final Task task) {

		log.d("======= calibrate_1 ============");

		requestScioTimeout(SCIO_CALIBRATION);

		scioServiceConnection.getScioService().performReadTemperature(new TemperatureResponseCommandHandler() {
			@Override
			public void onTemperature(boolean completed, DeviceTemperature dt) {
				clearScioTimout(SCIO_CALIBRATION);
				log.d("Calibration first temperature read - done");
				scioCalibrationReading.setBeforeTemperature(dt.getAptinaTemperature());
				execNextTask();
			}

			@Override
			public void onTimeout() {
				clearAllTasks();
				final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
				if (scioDeviceCalibrateHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCalibrateHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {
				clearScioTimout(SCIO_CALIBRATION);
				final ScioDeviceCalibrateHandler scioDeviceCalibrateHandler = (ScioDeviceCalibrateHandler) task.callback;
				if (scioDeviceCalibrateHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCalibrateHandler.onError();
						}
					});
				}
				// Removes CALIBRATE_2 and CALIBRATE_3, so no white reference is taken or stored
				// after the first step failed.
				clearCalibrationTasks();
				execNextTask();
			}
		});
	}

	/**
	 * Stores the BLE id and the tag, keeps the firmware revision and name in fields, and passes
	 * the cleaned tag to the caller's handler on the current thread before moving on. Tasks queued
	 * by readId have no callback, hence the null check.
	 */
	private void handleBleId(final Task task) {

		log.d("======= read ble id ============");

		scioServiceConnection.getScioService().performReadDeviceBleId(new BleIDResponseCommandHandler() {
			@Override
			public void onBleId(String id, int firmwareRevision, String bleName, String I2SpecRaw) {
				deviceBleFwVersion = firmwareRevision;
				deviceBleName = bleName;
				preferences.storeBleId(id);
                // Removes every NUL character and then the surrounding whitespace, so "AB12\0\0\0"
                // becomes "AB12". The cleaned tag is what preferences and getImage2SpecTag return.
                String i2sTag = I2SpecRaw.replaceAll("\0", "").trim();
                preferences.storeI2S(i2sTag);
				log.d("BLE ID=" + id);
				log.d("BLE Firmware Version=" + deviceBleFwVersion);
				log.d("BLE Name=" + deviceBleName);
				log.d("BLE I2Spec Tag=" + i2sTag);
				if (task != null && task.callback != null) ((BleIDResponseCommandHandler)task.callback).onBleId(id, firmwareRevision, bleName, i2sTag);
				execNextTask();
			}

			@Override
			public void onTimeout() {
				log.e("Timeout while reading BLE ID");
				clearAllTasks();
				if (task != null && task.callback != null) ((BleIDResponseCommandHandler)task.callback).onTimeout();
			}

		});
	}

	/**
	 * Stores both ids read from the device and moves on. onScioConnected and isCalibrationNeeded
	 * check the stored aptina id through getId.
	 */
	private void handleDspId() {

		log.d("======= read dsp id ============");

		scioServiceConnection.getScioService().performReadDeviceId(new DeviceIdResponseCommandHandler() {
			@Override
			public void onDeviceId(String id, String aptinaId) {
				preferences.storeDspId(id);
                preferences.storeAptinaId(aptinaId);
				log.d("DSP ID=" + id);
                log.d("Aptina ID=" + aptinaId);
				preferences.storeFirmwareVersion(getFirmwareVersion());
				log.d("Firmware Version=" + getFirmwareVersion());
				execNextTask();
			}

			@Override
			public void onTimeout() {
				log.e("Timeout while reading DSP ID");
				clearAllTasks();
			}

		});
	}

	/**
	 * Sends parameter 9 with value 1. Success marks the gradient disabled and moves on; a failed
	 * result, an error or a timeout marks it not disabled and clears the queue.
	 */
	private void handleDisableGradient() {

		log.d("======= disable gradient ============");

		scioServiceConnection.getScioService().performSetParameter(
				9,
				1,
				new ResponseCommandHandler() {
					@Override
					public void onCommandComplete(boolean success, LinkedList<ResponseCommand> rcs) {
						if (success) {
							isGradientDisabled = true;
							execNextTask();
						}
						else {
							// Sends a completed but unsuccessful command through the same onError
							// override.
							onError();
						}
					}

					@Override
					public void onTimeout() {
						isGradientDisabled = false;
						log.e("timeout setting parameter");
						clearAllTasks();
					}

					@Override
					public void onError() {
						isGradientDisabled = false;
						log.e("error setting parameter");
						clearAllTasks();
					}
				}
		);

	}

	/**
	 * Sends one queued parameter. Success moves on; any failure or timeout clears the queue, so
	 * the rest of the scan or calibration sequence does not run. This task does not report to the
	 * caller itself, but clearAllTasks sends onError to the remaining tasks' IError callbacks.
	 */
	private void handleSetParameter(final ScioParameter parameter) {

		log.d("======= set parameter (" + parameter.key + "," + parameter.value + ") ============");

		scioServiceConnection.getScioService().performSetParameter(
				parameter.key,
				parameter.value,
				new ResponseCommandHandler() {
					@Override
					public void onCommandComplete(boolean success, LinkedList<ResponseCommand> rcs) {
						if (!success) {
							onError();
						} else {
							execNextTask();
						}
					}

					@Override
					public void onTimeout() {
						log.e("timeout setting parameter");
						clearAllTasks();
					}

					@Override
					public void onError() {
						log.e("error setting parameter");
						clearAllTasks();
					}
				}
		);
	}

	/**
	 * Moves on even when the command did not complete; only a timeout stops the queue.
	 */
	private void handleReadyForWR() {

		log.d("======= READY_FOR_WHITE_REFERENCE ============");

		scioServiceConnection.getScioService().performReadyForWR(new ResponseCommandHandler() {
			@Override
			public void onCommandComplete(boolean completed, LinkedList<ResponseCommand> rcs) {
				execNextTask();
			}

			@Override
			public void onTimeout() {
				log.e("Timeout while ready for wr");
				clearAllTasks();
			}

		});
	}

	private void handleClearReadyForWR() {

		log.d("======= CLEAR_READY_FOR_WHITE_REFERENCE ============");

		scioServiceConnection.getScioService().performClearReadyForWR(new ResponseCommandHandler() {
			@Override
			public void onCommandComplete(boolean completed, LinkedList<ResponseCommand> rcs) {
				execNextTask();
			}

			@Override
			public void onTimeout() {
				log.e("Timeout while clear ready for wr");
				clearAllTasks();
			}

		});
	}

	/**
	 * Removes the first queued SCAN_1 and the first queued SCAN_2 that match fresh probe tasks
	 * carrying only an id, so it relies on Task equality matching by taskId. When two scans are
	 * queued, only the first match of each id is removed.
	 */
	private void clearScanTasks() {
		executionLock.lock();
		try {
			Task task11 = new Task();
			task11.taskId = ScioCommands.SCAN_1;
			Task task12 = new Task();
			task12.taskId = ScioCommands.SCAN_2;

			tasks.remove(task11);
			tasks.remove(task12);
		} finally {
			executionLock.unlock();
		}
	}

	/**
	 * Does the same for the three calibration ids; external-light steps and set-parameter steps
	 * are left in the queue.
	 */
	private void clearCalibrationTasks() {
		executionLock.lock();
		try {
			Task task = new Task();
			task.taskId = ScioCommands.CALIBRATE_1;
			Task task2 = new Task();;
			task2.taskId = ScioCommands.CALIBRATE_2;
			Task task3 = new Task();;
			task3.taskId = ScioCommands.CALIBRATE_3;

			tasks.remove(task);
			tasks.remove(task2);
			tasks.remove(task3);
		} finally {
			executionLock.unlock();
		}
	}

	/**
	 * Writes the name held in task.data. Success and error both report to the caller and move on;
	 * a timeout calls reset(), drops the queue and reports onTimeout.
	 */
	private void handleRenameDevice(final Task task) {

		final String name = (String)task.data;

		scioServiceConnection.getScioService().performWriteUserDeviceName(name, new ResponseCommandHandler() {

			@Override
			public void onCommandComplete(boolean completed, LinkedList<ResponseCommand> rcs) {

				final ScioDeviceCallbackHandler scioDeviceCallbackHandler = (ScioDeviceCallbackHandler) task.callback;
				if (scioDeviceCallbackHandler !=null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onSuccess();
						}
					});
				}
				execNextTask();
			}

			@Override
			public void onError() {

				final ScioDeviceCallbackHandler scioDeviceCallbackHandler = (ScioDeviceCallbackHandler) task.callback;
				if (scioDeviceCallbackHandler !=null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onError();
						}
					});
				}
				execNextTask();
			}

			@Override
			public void onTimeout() {
				reset();
				clearAllTasks();

				final ScioDeviceCallbackHandler scioDeviceCallbackHandler = (ScioDeviceCallbackHandler) task.callback;
				if (scioDeviceCallbackHandler !=null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onTimeout();
						}
					});
				}
			}
		});
	}

	/**
	 * Handles outcomes the same way as renaming: success and error report and move on, a timeout
	 * calls reset() and clears the queue.
	 */
	private void handleResetLed(final Task task) {

		scioServiceConnection.getScioService().performResetLed(new ResponseCommandHandler() {

			@Override
			public void onCommandComplete(boolean completed, LinkedList<ResponseCommand> rcs) {

				final ScioDeviceCallbackHandler scioDeviceCallbackHandler = (ScioDeviceCallbackHandler) task.callback;
				if (scioDeviceCallbackHandler !=null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onSuccess();
						}
					});
				}
				execNextTask();

			}

			@Override
			public void onError() {

				final ScioDeviceCallbackHandler scioDeviceCallbackHandler = (ScioDeviceCallbackHandler) task.callback;
				if (scioDeviceCallbackHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onError();
						}
					});
				}
				execNextTask();

			}

			@Override
			public void onTimeout() {
				reset();
				clearAllTasks();
				final ScioDeviceCallbackHandler scioDeviceCallbackHandler = (ScioDeviceCallbackHandler) task.callback;
				if (scioDeviceCallbackHandler !=null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onTimeout();
						}
					});
				}
			}
		});
	}


	/**
	 * Passes the command result and response list to the caller's handler. A timeout clears the
	 * queue, and an error moves the queue on.
	 */
	private void handleResetDevice(final Task task) {
		scioServiceConnection.getScioService().performResetDevice(new ResponseCommandHandler() {
			@Override
			public void onCommandComplete(final boolean result, final LinkedList<ResponseCommand> rcs) {
				final ResponseCommandHandler scioDeviceCallbackHandler = (ResponseCommandHandler) task.callback;
				if (scioDeviceCallbackHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onCommandComplete(result, rcs);
						}
					});
				}
			}

			@Override
			public void onTimeout() {
				clearAllTasks();
				final ResponseCommandHandler scioDeviceCallbackHandler = (ResponseCommandHandler) task.callback;
				if (scioDeviceCallbackHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {

				final ResponseCommandHandler scioDeviceCallbackHandler = (ResponseCommandHandler) task.callback;
				if (scioDeviceCallbackHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onError();
						}
					});
				}
				execNextTask();
			}
		});
	}

	/**
	 * Parses the battery response: a 16-bit value at offset 0, 8-bit percentages at offsets 2 and
	 * 3 (held as bytes, so 200 would read as -56), a 16-bit capacity at 4, and millivolts at 6, so
	 * 3850 becomes 3.85 V. The values replace the cached battery, the read time is saved for the
	 * 10-second reuse rule, and the queue moves on.
	 */
	private void handleReadBatteryInternal(final Task task) {

		log.d("ScioDevice::readBattery entered");
		scioServiceConnection.getScioService().performReadBattery(new ResponseCommandHandler() {
			@Override
			public void onCommandComplete(boolean completed, LinkedList<ResponseCommand> rcs) {
				final ScioInternalDeviceBatteryHandler scioDeviceBatteryHandler = (ScioInternalDeviceBatteryHandler) task.callback;
				ResponseCommand rc13 = rcs.get(0);

				final int generalFlag = rc13.getU16(0);
				final byte healthPercent = (byte)rc13.getU8(2);
				final byte remainingCapacityPercent = (byte)rc13.getU8(3);
				final int remainingCapacityAh = rc13.getU16(4);
				final float voltage = ((float)rc13.getU16(6)) / 1000.0f;

				scioInternalBattery = new ScioInternalBattery(generalFlag, healthPercent, remainingCapacityPercent, remainingCapacityAh, voltage);
				// the service's cache is what the battery views of every screen read
				SCiOBLeService.chargePercentCache = generalFlag; SCiOBLeService.healthPercentCache = healthPercent;
				SCiOBLeService.healthStatusCache = remainingCapacityPercent; SCiOBLeService.chargingStatusCache = remainingCapacityAh; SCiOBLeService.voltageCache = voltage;
				if (scioDeviceBatteryHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceBatteryHandler.onSuccess(scioInternalBattery);
						}
					});
				}
				preferences.setLastBatteryRead(System.currentTimeMillis());
				execNextTask();

			}

			@Override
			public void onTimeout() {
				clearAllTasks();

				final ScioInternalDeviceBatteryHandler scioDeviceBatteryHandler = (ScioInternalDeviceBatteryHandler) task.callback;
				if (scioDeviceBatteryHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceBatteryHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {

				final ScioInternalDeviceBatteryHandler scioDeviceBatteryHandler = (ScioInternalDeviceBatteryHandler) task.callback;
				if (scioDeviceBatteryHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceBatteryHandler.onError();
						}
					});

				}
				execNextTask();
			}
		});
	}

    /**
     * Passes the request straight to the service without queueing, so it can run while a queued
     * command is still in flight.
     */
    public void performFileDownload(byte[] fileList, int fileIndex, ResponseCommandHandler callback) {
        log.d("ScioDevice::performReadFileList entered");
        scioServiceConnection.getScioService().performFileDownload(fileList, fileIndex, callback);
    }

    /**
     * Reads the device file list and stores the versions of file types 0x57 to 0x5F as a JSON
     * array of hex strings under "key" and "value". Any exception reports onError directly and
     * moves the queue on.
     */
    private void performReadFileList(final Task task, final boolean trySetConnected) {

        log.d("perform read file list");

        scioServiceConnection.getScioService().performReadFileList(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean completed, LinkedList<ResponseCommand> rcs) {
                final ScioInternalFileListHandler scioDeviceFileListHandler = (ScioInternalFileListHandler) task.callback;
                try {
                    ResponseCommand rc10 = rcs.getFirst();
                    int length = rc10.getData().length;
                    final JSONArray fileVesrions = new JSONArray();
                    log.d("file list length: " + length);
                    // The data holds 32-bit words in type/version pairs. The extra i++ makes each
                    // pass use two words, so with 16 bytes (4 words) the pairs are read at byte
                    // offsets 0/4 and 8/12.
                    for (int i = 0; i < length/4; i++) {
                        JSONObject fileVersion = new JSONObject();
                        log.d("file: " + i);
                        long type = rc10.getU32(i*4);
                        log.d("file type: " + type);
                        i++;
                        long version = rc10.getU32(i*4);
                        log.d("file version: " + version);
                        // Types outside this range are logged and left out. If none is in range,
                        // the stored list is "[]", which onScioConnected treats as absent and
                        // reads again on the next connection.
                        if (type >= 0x57 && type <= 0x5F) {
                            fileVersion.put("key", Utils.asHexString(type, true));
                            fileVersion.put("value", Utils.asHexString(version, true));
                            fileVesrions.put(fileVersion);
                        } else {
                            log.d("ignore file");
                        }
                    }
                    preferences.setScioFileVersions(fileVesrions.toString());
                    // setConnected clears the task queue, so any tasks queued behind this one are
                    // dropped, and ends the loop; tasks the caller queues from onConnected start a
                    // loop of their own, so the queue is not advanced again here.
                    if (trySetConnected) setConnected();
                    if (scioDeviceFileListHandler != null) {
                        executeCallback(new Runnable() {
                            @Override
                            public void run() {
                                scioDeviceFileListHandler.onSuccess(fileVesrions.toString());
                            }
                        });
                    }
                    if (!trySetConnected) execNextTask();
                } catch (Exception e) {
                    log.e("failed to read file versions", e);
                    logException(e, "performReadFileList");
                    if (scioDeviceFileListHandler != null) scioDeviceFileListHandler.onError();
                    execNextTask();
                }
            }
        });
    }

    /**
     * Reads the header of one file as four 32-bit words at offsets 0, 4, 8 and 12, and passes only
     * the last one, the checksum, to the caller before moving on.
     */
    private void performReadFileHeader(final Task task) {

        log.d("perform read file header");

        final int fileIndex = (int)task.data;

        scioServiceConnection.getScioService().performReadFileHeader(fileIndex, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean completed, LinkedList<ResponseCommand> rcs) {
                final ScioInternalFileHeaderHandler scioDeviceFileHeaderHandler = (ScioInternalFileHeaderHandler) task.callback;
                ResponseCommand rc06 = rcs.get(0);
                final long dataVersion = rc06.getU32(0);
                final long lightSource = rc06.getU32(4);
                final long cirrage = rc06.getU32(8);
                final long checksum = rc06.getU32(12);

                if (scioDeviceFileHeaderHandler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            scioDeviceFileHeaderHandler.onSuccess(checksum);
                        }
                    });
                }
                execNextTask();
            }
        });
    }

    /**
     * Parses and caches the same way as the internal variant, but the caller receives a
     * ScioBattery that combines the firmware version with the battery, and the service's static
     * caches are left unchanged.
     */
    private void handleReadBattery(final Task task) {

		log.d("ScioDevice::readBattery entered");
		scioServiceConnection.getScioService().performReadBattery(new ResponseCommandHandler() {
			@Override
			public void onCommandComplete(boolean completed, LinkedList<ResponseCommand> rcs) {
				final ScioDeviceBatteryHandler scioDeviceBatteryHandler = (ScioDeviceBatteryHandler) task.callback;
				ResponseCommand rc13 = rcs.get(0);

				final int generalFlag = rc13.getU16(0);
				final byte healthPercent = (byte)rc13.getU8(2);
				final byte remainingCapacityPercent = (byte)rc13.getU8(3);
				final int remainingCapacityAh = rc13.getU16(4);
				final float voltage = ((float)rc13.getU16(6)) / 1000.0f;

				scioInternalBattery = new ScioInternalBattery(generalFlag, healthPercent, remainingCapacityPercent, remainingCapacityAh, voltage);
				if (scioDeviceBatteryHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceBatteryHandler.onSuccess(new ScioBattery(getFirmwareVersion(), scioInternalBattery));
						}
					});
				}
				preferences.setLastBatteryRead(System.currentTimeMillis());
				execNextTask();

			}

			@Override
			public void onTimeout() {
				clearAllTasks();

				final ScioDeviceBatteryHandler scioDeviceBatteryHandler = (ScioDeviceBatteryHandler) task.callback;
				if (scioDeviceBatteryHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceBatteryHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {

				final ScioDeviceBatteryHandler scioDeviceBatteryHandler = (ScioDeviceBatteryHandler) task.callback;
				if (scioDeviceBatteryHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceBatteryHandler.onError();
						}
					});

				}
				execNextTask();
			}
		});
	}

	/**
	 * Passes the BLE read result on unchanged. Success and error move the queue on; a timeout
	 * clears it.
	 */
	private void handleReadBle(final Task task) {
		scioServiceConnection.getScioService().performReadBle(new ResponseCommandHandler() {
			@Override
			public void onCommandComplete(final boolean result, final LinkedList<ResponseCommand> rcs) {
				final ResponseCommandHandler scioDeviceCallbackHandler = (ResponseCommandHandler) task.callback;
				if (scioDeviceCallbackHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onCommandComplete(result, rcs);
						}
					});
				}
				execNextTask();
			}

			@Override
			public void onTimeout() {
				clearAllTasks();
				final ResponseCommandHandler scioDeviceCallbackHandler = (ResponseCommandHandler) task.callback;
				if (scioDeviceCallbackHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {

				final ResponseCommandHandler scioDeviceCallbackHandler = (ResponseCommandHandler) task.callback;
				if (scioDeviceCallbackHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onError();
						}
					});
				}
				execNextTask();
			}
		});
	}

	/**
	 * Handles outcomes the same way for a write, with the value unboxed from task.data.
	 */
	private void handleWriteBle(final Task task) {
		final int data = (int)task.data;
		scioServiceConnection.getScioService().performWriteBle(data, new ResponseCommandHandler() {
			@Override
			public void onCommandComplete(final boolean result, final LinkedList<ResponseCommand> rcs) {
				final ResponseCommandHandler scioDeviceCallbackHandler = (ResponseCommandHandler) task.callback;
				if (scioDeviceCallbackHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onCommandComplete(result, rcs);
						}
					});
				}
				execNextTask();
			}

			@Override
			public void onTimeout() {
				clearAllTasks();
				final ResponseCommandHandler scioDeviceCallbackHandler = (ResponseCommandHandler) task.callback;
				if (scioDeviceCallbackHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onTimeout();
						}
					});
				}
			}

			@Override
			public void onError() {

				final ResponseCommandHandler scioDeviceCallbackHandler = (ResponseCommandHandler) task.callback;
				if (scioDeviceCallbackHandler != null) {
					executeCallback(new Runnable() {
						@Override
						public void run() {
							scioDeviceCallbackHandler.onError();
						}
					});
				}
				execNextTask();
			}
		});
	}

	/**
	 * Sends the exception through LogglyProvider, together with the app's package name and the
	 * name of the failing call.
	 */
	public void logException(Exception e, String apiCall) {
		Map<String, String> extraInfo = new HashMap<>();
		extraInfo.put("package_name", context.getApplicationContext().getPackageName());
		extraInfo.put("api_call", apiCall);
		LogglyProvider.logException(e, extraInfo);
	}

}
