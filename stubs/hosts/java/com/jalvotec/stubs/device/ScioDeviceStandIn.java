/*
 * Stand-in for the SCiO handheld BLE spectrometer that the app pairs with and scans with. The real
 * device cannot be had here, so this plain simulation takes its place under Robolectric: it plugs
 * into Robolectric's Bluetooth shadows (ShadowBluetoothAdapter, ShadowBluetoothDevice, and
 * ShadowScioBluetoothGatt, the custom shadow beside it) and is on the test classpath only.
 *
 * What the phone sees of it:
 * - BLE search: while switched on, in range and not connected it advertises every second to every
 *   LeScanCallback registered with BluetoothAdapter.startLeScan, under its name (by default
 *   "SCiO-" and the end of its address) with its signal strength.
 * - GATT: it accepts connectGatt, and offers service 3490 with the characteristics reporter 3491
 *   (notify), control 3492 (write) and button 3493 (notify). A press of its button is a
 *   notification of 3493 (value 01).
 * - Protocol: requests written to the control characteristic are packets of at most 20 bytes,
 *   [01, BA, command, length LE16, up to 15 bytes] then [packet number, up to 19 bytes]. Each
 *   answer is framed the same way and sent as notifications of the reporter characteristic. All
 *   numbers are little endian. Commands that carry no data back are answered by an acknowledgement,
 *   command 0B with [status, command acknowledged], status 0 for done.
 *
 *   00 status          08 bytes: state 0, battery %, charging 0/1, ready for white reference 0/1,
 *                      LED indication 0/1, 0, firmware version u16
 *   01 device id       26 bytes: hardware id (8), 0 (8), sensor id as four u16 (8), firmware u16
 *   02 spectrum        after the exposure, 2 or 3 answers of command 02, each a reading: status
 *                      u32 (0), then one u16 count per pixel, PIXELS pixels spread evenly over
 *                      740-1070 nm. 1st: the dark (lamp off); 2nd: the sample (lamp on); 3rd, the
 *                      gradient (lamp on, half exposure), sent by firmware 136 and later unless
 *                      parameter 9 ("no gradient sampling") is 1 on firmware 153 and later.
 *   04 temperature     12 bytes: sensor u32 raw (the SDK takes (raw - 375.22) / 1.4092 as degrees),
 *                      chip and object u32 in hundredths of a degree
 *   05 battery         08 bytes: charge % u16, health % u8 (100), health status u8 (0), charger
 *                      u16 (bit 0 set while charging), millivolts u16 (3300 + 9 per %)
 *   07 set parameter   request [key u8, value u32]; acknowledged, status 1 (ignored) for any other
 *                      payload. Parameters last until the device restarts.
 *   0B LED             request empty (back to normal) or [mode u8]; acknowledged
 *   0E / 11            ready / not ready for white reference (the calibration indication);
 *                      acknowledged
 *   81 file download   a firmware image arrives in messages (a request each, of several packets);
 *                      each message is answered by command 81 with [status]: 0 taken, 1 bad image
 *                      header, 2 more bytes than the header announced. An image is [file type u32,
 *                      version u32, body length u32, body]; when complete it is stored under its
 *                      type with checksum CRC-32 of the whole image. Firmware files take effect at
 *                      the next start.
 *   83 reset           acknowledged, then the device restarts: the link drops and it is back
 *                      REBOOT_MS later
 *   84 BLE id          130 bytes: BLE id (8), BLE firmware revision u16, 0 (40), user device name
 *                      (16, NUL padded), image-to-spectrum tag (64, NUL padded)
 *   85 BLE status      08 bytes: error u16 (0), signal strength, reserved (0), chip degrees, i16
 *   87 file header     request [file type u32]; 16 bytes: version u32, light source u32 (0), 0 u32,
 *                      checksum u32; all 0 for a file it does not hold
 *   91 device name     request: the name in ASCII (at most 16 bytes); acknowledged; reported at
 *                      once by 84 and advertised from the next start
 *   94 file list       8 bytes per file: type u32, version u32 (firmware files 59-5C first, then
 *                      the calibration files 64-67)
 *   9A write BLE       request [power saver timeout in seconds u16]; acknowledged, status 1
 *                      (ignored) for any other payload
 *   9B read BLE        04 bytes: advertising interval ms u16, power saver timeout seconds u16
 *   other              acknowledged with status FF
 *
 * Readings are computed, not recorded: counts = dark + lamp(nm) * reflectance(nm), where the dark
 * is 2000 + 100 per degree above 25 plus a fixed pixel pattern, the lamp a smooth curve of 8000 to
 * 30000 counts, and the reflectance that of what the device is placed on: its white reference cap
 * (0.96, flat, the default), a sample (a smooth curve with an absorption band, generated from the
 * sample's number), a dark sample (0.02, flat) or nothing (0).
 *
 * Timing: answers come ANSWER_LATENCY_MS after the request, spectra EXPOSURE_MS after it, all on the
 * main looper; a run idles it (e.g. ShadowLooper.idleFor). The link dropping (switchOff,
 * goOutOfRange, a restart) reaches the app as a disconnection, and answers still pending are lost.
 * Connecting while the device is away waits up to CONNECT_TIMEOUT_MS for it, then fails (status
 * 133), as on a phone. Ambient light (setAmbientLight) reaches the sensor whatever the lamp does: it
 * adds its counts to every pixel of every reading. Not simulated: the power saver switching it off
 * when idle, the LED itself. A run can make its firmware hang (hang()): the link holds but it
 * answers nothing until switched off and on.
 */
package com.jalvotec.stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

public final class ScioDeviceStandIn {

    public static final String DEFAULT_ADDRESS = "F4:5E:AB:12:34:56";

    public static final UUID SERVICE = UUID.fromString("00003490-0000-1000-8000-00805f9b34fb");
    public static final UUID REPORTER = UUID.fromString("00003491-0000-1000-8000-00805f9b34fb");
    public static final UUID CONTROL = UUID.fromString("00003492-0000-1000-8000-00805f9b34fb");
    public static final UUID BUTTON = UUID.fromString("00003493-0000-1000-8000-00805f9b34fb");

    public static final long ANSWER_LATENCY_MS = 20;
    public static final long EXPOSURE_MS = 800;
    public static final long ADVERTISING_INTERVAL_MS = 1000;
    public static final long REBOOT_MS = 3000;
    public static final long CONNECT_TIMEOUT_MS = 30000;

    public static final int PIXELS = 331;
    public static final int FIRST_NM = 740;
    public static final int LAST_NM = 1070;

    /** The image-to-spectrum configuration the device reports: how its pixels map to wavelengths. */
    public static final String I2S_TAG = "i2s-" + PIXELS + "px-" + FIRST_NM + "-" + LAST_NM + "nm";

    private static final byte MESSAGE_CONST = (byte) 0xBA;
    private static final int FIRST_PAYLOAD = 15;
    private static final int NEXT_PAYLOAD = 19;

    private static final byte STATUS = 0x00;
    private static final byte DEVICE_ID = 0x01;
    private static final byte SPECTRUM = 0x02;
    private static final byte TEMPERATURE = 0x04;
    private static final byte BATTERY = 0x05;
    private static final byte SET_PARAMETER = 0x07;
    private static final byte LED = 0x0B;
    private static final byte ACK = 0x0B;
    private static final byte READY_FOR_WR = 0x0E;
    private static final byte CLEAR_READY_FOR_WR = 0x11;
    private static final byte FILE_DOWNLOAD = (byte) 0x81;
    private static final byte RESET = (byte) 0x83;
    private static final byte BLE_ID = (byte) 0x84;
    private static final byte BLE_STATUS = (byte) 0x85;
    private static final byte FILE_HEADER = (byte) 0x87;
    private static final byte DEVICE_NAME = (byte) 0x91;
    private static final byte FILE_LIST = (byte) 0x94;
    private static final byte WRITE_BLE = (byte) 0x9A;
    private static final byte READ_BLE = (byte) 0x9B;

    private static final int FILE_BLE = 0x59;
    private static final int FILE_DSP_BOOT = 0x5A;
    private static final int FILE_DSP_DEC = 0x5B;
    private static final int FILE_DSP_OP = 0x5C;
    private static final int FILE_DEAD_PIXELS = 0x64;
    private static final int FILE_CENTERS = 0x65;
    private static final int FILE_BINS = 0x66;
    private static final int FILE_PIXELS_PER_BIN = 0x67;
    private static final int PARAMETER_NO_GRADIENT = 9;
    private static final int GATT_ERROR = 133;

    private static final Map<String, ScioDeviceStandIn> DEVICES = new LinkedHashMap<>();

    private enum Target { WHITE_REFERENCE, SAMPLE, DARK_SAMPLE, NOTHING }

    private static final class StoredFile {
        final long version;
        final long checksum;

        StoredFile(long version, long checksum) {
            this.version = version;
            this.checksum = checksum;
        }
    }

    private final String address;
    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());

    private final byte[] hardwareId;
    private final int[] sensorId = new int[4];
    private final byte[] bleId = new byte[8];

    private String name;
    private String storedName;
    private boolean switchedOn = true;
    private boolean inRange = true;
    private boolean restarting;
    private boolean hung;
    private int rssi = -58;
    private int batteryPercent = 80;
    private boolean charging;
    private double temperature = 25.0;
    private double ambientLight = 0;
    private Target target = Target.WHITE_REFERENCE;
    private int sample;

    private int firmwareVersion;
    private int bleRevision;
    private final Map<Integer, StoredFile> files = new LinkedHashMap<>();
    private int powerSaverSeconds = 300;
    private final int advertisingIntervalMs = (int) ADVERTISING_INTERVAL_MS;

    private final Map<Integer, Long> parameters = new HashMap<>();
    private boolean readyForWhiteReference;
    private int ledMode;

    private final List<BluetoothGatt> clients = new ArrayList<>();
    private final List<BluetoothGatt> waiting = new ArrayList<>();
    private int link;
    private boolean advertising;

    private byte requestCommand;
    private int requestLength;
    private ByteArrayOutputStream request;
    private int nextPacket;
    private ByteArrayOutputStream image;

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            advertiseNow();
            radio.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Installs a device at DEFAULT_ADDRESS (switched on, in range, in its white reference cap). */
    public static ScioDeviceStandIn install() {
        return install(DEFAULT_ADDRESS);
    }

    /** Installs a device at the given Bluetooth address, replacing one installed there before. */
    public static ScioDeviceStandIn install(String address) {
        ScioDeviceStandIn standIn = new ScioDeviceStandIn(address);
        DEVICES.put(address, standIn);
        standIn.updateAdvertising();
        return standIn;
    }

    static ScioDeviceStandIn at(String address) {
        return DEVICES.get(address);
    }

    static void forgetAll() {
        DEVICES.clear();
    }

    private ScioDeviceStandIn(String address) {
        this.address = address;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        byte[] mac = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        System.arraycopy(mac, 0, bleId, 2, 6);
        hardwareId = ByteBuffer.allocate(8).putLong(crc("hardware" + address) << 32 | crc("dsp" + address)).array();
        long sensor = crc("sensor" + address) << 32 | crc("aptina" + address);
        for (int i = 0; i < 4; i++) {
            sensorId[i] = (int) (sensor >>> (48 - 16 * i)) & 0xffff;
        }
        name = storedName = String.format(Locale.US, "SCiO-%02X%02X", mac[4], mac[5]);

        firmwareVersion = 160;
        bleRevision = 41;
        files.put(FILE_BLE, new StoredFile(bleRevision, 0));
        files.put(FILE_DSP_BOOT, new StoredFile(3, 0));
        files.put(FILE_DSP_DEC, new StoredFile(5, 0));
        files.put(FILE_DSP_OP, new StoredFile(firmwareVersion, 0));
        storeFile(image(FILE_DEAD_PIXELS, 1, new byte[2]));
        ByteBuffer centers = buffer(2 * PIXELS);
        ByteBuffer bins = buffer(2 * PIXELS);
        for (int i = 0; i < PIXELS; i++) {
            centers.putShort((short) Math.round(10 * wavelength(i)));
            bins.putShort((short) i);
        }
        storeFile(image(FILE_CENTERS, 1, centers.array()));
        storeFile(image(FILE_BINS, 1, bins.array()));
        byte[] perBin = new byte[PIXELS];
        Arrays.fill(perBin, (byte) 1);
        storeFile(image(FILE_PIXELS_PER_BIN, 1, perBin));

        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                onConnectGatt(gatt);
            }
        });
    }

    // ----- what a run can do with the device -----

    public String getAddress() {
        return address;
    }

    /** The advertised name. */
    public String getName() {
        return name;
    }

    /** The device id as the SDK derives it from the device id answer (hex, 16 digits). */
    public String getDeviceId() {
        return String.format(Locale.US, "%04X%04X%04X%04X", sensorId[0], sensorId[1], sensorId[2], sensorId[3]);
    }

    /** True while the phone holds a GATT connection to it. */
    public boolean isConnected() {
        return !clients.isEmpty();
    }

    public ScioDeviceStandIn setName(String name) {
        this.name = this.storedName = name;
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        return this;
    }

    public ScioDeviceStandIn setBattery(int percent, boolean charging) {
        this.batteryPercent = Math.max(0, Math.min(100, percent));
        this.charging = charging;
        return this;
    }

    /** The sensor's temperature; the chip reads 3 degrees more, the object the same. */
    public ScioDeviceStandIn setTemperature(double celsius) {
        this.temperature = celsius;
        return this;
    }

    /** Light from around the sample that reaches the sensor, in counts per pixel (0: covered). */
    public ScioDeviceStandIn setAmbientLight(double counts) {
        this.ambientLight = counts;
        return this;
    }

    /** The signal strength in dBm the phone sees, in searches and for a connected link. */
    public ScioDeviceStandIn setSignalStrength(int rssi) {
        this.rssi = rssi;
        for (BluetoothGatt gatt : clients) {
            shadow(gatt).setRssi(rssi);
        }
        return this;
    }

    /** The version of the running firmware (the dsp_op file), as a device that has it installed. */
    public ScioDeviceStandIn setFirmwareVersion(int version) {
        this.firmwareVersion = version;
        files.put(FILE_DSP_OP, new StoredFile(version, 0));
        return this;
    }

    /** Into its cap, the white reference: what a calibration reads. */
    public ScioDeviceStandIn placeOnWhiteReference() {
        target = Target.WHITE_REFERENCE;
        return this;
    }

    /** Against a sample; each number gives another, fixed, reflectance curve. */
    public ScioDeviceStandIn placeOnSample(int sampleNumber) {
        target = Target.SAMPLE;
        sample = sampleNumber;
        return this;
    }

    /** Against a very dark sample (2% reflectance, flat): little light comes back, a weak signal. */
    public ScioDeviceStandIn placeOnDarkSample() {
        target = Target.DARK_SAMPLE;
        return this;
    }

    /** Pointed at nothing: no light comes back. */
    public ScioDeviceStandIn placeOnNothing() {
        target = Target.NOTHING;
        return this;
    }

    /** A parameter that command 07 set since the device started, or null. */
    public Long getParameter(int key) {
        return parameters.get(key);
    }

    /** Its firmware hangs: the link holds, but requests get no answer until it is switched off and on. */
    public void hang() {
        hung = true;
    }

    public void pressButton() {
        radio.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothGatt gatt : new ArrayList<>(clients)) {
                    sendNotification(gatt, BUTTON, new byte[]{1});
                }
            }
        });
    }

    /** Switched off: the link drops, answers pending are lost, settings not kept in flash are reset. */
    public void switchOff() {
        switchedOn = false;
        dropLink();
    }

    /** Switched on again: it starts (from its flash) and can be found and connected. */
    public void switchOn() {
        if (!switchedOn) {
            switchedOn = true;
            start();
        }
    }

    /** Out of the phone's range: the link drops, the device itself keeps running. */
    public void goOutOfRange() {
        inRange = false;
        dropLink();
    }

    public void comeBackInRange() {
        inRange = true;
        becameReachable();
    }

    // ----- radio -----

    private boolean reachable() {
        return switchedOn && inRange && !restarting;
    }

    private void updateAdvertising() {
        boolean advertise = reachable() && clients.isEmpty();
        if (advertise && !advertising) {
            advertising = true;
            radio.post(advertiser);
        } else if (!advertise && advertising) {
            advertising = false;
            radio.removeCallbacks(advertiser);
        }
    }

    private void advertiseNow() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = buffer(3 + 2 + nameBytes.length + 4);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        record.put(new byte[]{3, 0x03, (byte) 0x90, 0x34});
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record.array());
        }
    }

    private void onConnectGatt(final BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic reporter = new BluetoothGattCharacteristic(REPORTER,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(BUTTON,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(reporter);
        service.addCharacteristic(control);
        service.addCharacteristic(button);
        ShadowScioBluetoothGatt shadow = shadow(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(reporter);
        shadow.allowCharacteristicNotification(button);
        shadow.setRssi(rssi);

        waiting.add(gatt);
        if (reachable()) {
            radio.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectWaiting();
                }
            }, ANSWER_LATENCY_MS);
        }
        radio.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (waiting.remove(gatt) && !shadow(gatt).isClosed()) {
                    BluetoothGattCallback callback = shadow(gatt).getGattCallback();
                    if (callback != null) {
                        callback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }
            }
        }, CONNECT_TIMEOUT_MS);
    }

    private void connectWaiting() {
        if (!reachable()) {
            return;
        }
        for (BluetoothGatt gatt : new ArrayList<>(waiting)) {
            waiting.remove(gatt);
            ShadowScioBluetoothGatt shadow = shadow(gatt);
            if (shadow.isClosed()) {
                continue;
            }
            clients.add(gatt);
            updateAdvertising();
            shadow.notifyConnection(address);
        }
    }

    private void becameReachable() {
        if (reachable()) {
            updateAdvertising();
            connectWaiting();
        }
    }

    void onClientGone(BluetoothGatt gatt) {
        waiting.remove(gatt);
        if (clients.remove(gatt)) {
            link++;
            request = null;
            image = null;
            updateAdvertising();
        }
    }

    private void dropLink() {
        link++;
        request = null;
        image = null;
        final List<BluetoothGatt> dropped = new ArrayList<>(clients);
        clients.clear();
        updateAdvertising();
        radio.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothGatt gatt : dropped) {
                    shadow(gatt).notifyDisconnection(address);
                }
            }
        });
    }

    /** Starts from flash: stored name and firmware take effect, everything else is as after power-up. */
    private void start() {
        restarting = false;
        hung = false;
        name = storedName;
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        firmwareVersion = (int) (files.get(FILE_DSP_OP).version & 0xffff);
        bleRevision = (int) (files.get(FILE_BLE).version & 0xffff);
        parameters.clear();
        readyForWhiteReference = false;
        ledMode = 0;
        becameReachable();
    }

    private void restart() {
        restarting = true;
        dropLink();
        radio.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (switchedOn) {
                    start();
                } else {
                    restarting = false;
                }
            }
        }, REBOOT_MS);
    }

    private void sendNotification(BluetoothGatt gatt, UUID uuid, byte[] value) {
        ShadowScioBluetoothGatt shadow = shadow(gatt);
        BluetoothGattService service = gatt.getService(SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        BluetoothGattCallback callback = shadow.getGattCallback();
        if (characteristic == null || callback == null || !shadow.isNotifying(uuid)) {
            return;
        }
        characteristic.setValue(value);
        callback.onCharacteristicChanged(gatt, characteristic, value);
    }

    private static ShadowScioBluetoothGatt shadow(BluetoothGatt gatt) {
        return Shadow.extract(gatt);
    }

    // ----- protocol -----

    void onWrite(BluetoothGatt gatt, UUID uuid, byte[] packet) {
        if (hung || !CONTROL.equals(uuid) || !clients.contains(gatt) || packet == null || packet.length == 0) {
            return;
        }
        int start;
        if (packet.length >= 5 && packet[0] == 1 && packet[1] == MESSAGE_CONST) {
            requestCommand = packet[2];
            requestLength = (packet[3] & 0xff) | (packet[4] & 0xff) << 8;
            request = new ByteArrayOutputStream();
            nextPacket = 2;
            start = 5;
        } else if (request != null && (packet[0] & 0xff) == (nextPacket & 0xff)) {
            nextPacket++;
            start = 1;
        } else {
            return;
        }
        int take = Math.min(packet.length - start, requestLength - request.size());
        request.write(packet, start, Math.max(0, take));
        if (request.size() >= requestLength) {
            byte[] data = request.toByteArray();
            request = null;
            execute(gatt, requestCommand, data);
        }
    }

    private void execute(BluetoothGatt gatt, byte command, byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (command) {
            case STATUS: {
                ByteBuffer out = buffer(8);
                out.put((byte) 0).put((byte) batteryPercent).put((byte) (charging ? 1 : 0))
                        .put((byte) (readyForWhiteReference ? 1 : 0)).put((byte) (ledMode != 0 ? 1 : 0)).put((byte) 0)
                        .putShort((short) firmwareVersion);
                answer(gatt, ANSWER_LATENCY_MS, STATUS, out.array());
                break;
            }
            case DEVICE_ID: {
                ByteBuffer out = buffer(26);
                out.put(hardwareId).put(new byte[8]);
                for (int word : sensorId) {
                    out.putShort((short) word);
                }
                out.putShort((short) firmwareVersion);
                answer(gatt, ANSWER_LATENCY_MS, DEVICE_ID, out.array());
                break;
            }
            case SPECTRUM: {
                boolean gradient = firmwareVersion >= 136
                        && !(firmwareVersion >= 153 && Long.valueOf(1).equals(parameters.get(PARAMETER_NO_GRADIENT)));
                byte[] dark = reading(0);
                byte[] lit = reading(1);
                if (gradient) {
                    answer(gatt, EXPOSURE_MS, SPECTRUM, dark, lit, reading(0.5));
                } else {
                    answer(gatt, EXPOSURE_MS, SPECTRUM, dark, lit);
                }
                break;
            }
            case TEMPERATURE: {
                ByteBuffer out = buffer(12);
                out.putInt((int) sensorRaw(temperature)).putInt((int) Math.round((temperature + 3) * 100))
                        .putInt((int) Math.round(temperature * 100));
                answer(gatt, ANSWER_LATENCY_MS, TEMPERATURE, out.array());
                break;
            }
            case BATTERY: {
                ByteBuffer out = buffer(8);
                out.putShort((short) batteryPercent).put((byte) 100).put((byte) 0)
                        .putShort((short) (charging ? 1 : 0)).putShort((short) (3300 + 9 * batteryPercent));
                answer(gatt, ANSWER_LATENCY_MS, BATTERY, out.array());
                break;
            }
            case SET_PARAMETER: {
                boolean valid = data.length == 5;
                if (valid) {
                    parameters.put(in.get() & 0xff, in.getInt() & 0xffffffffL);
                }
                acknowledge(gatt, command, valid ? 0 : 1);
                break;
            }
            case LED:
                ledMode = data.length > 0 ? data[0] & 0xff : 0;
                acknowledge(gatt, command, 0);
                break;
            case READY_FOR_WR:
                readyForWhiteReference = true;
                acknowledge(gatt, command, 0);
                break;
            case CLEAR_READY_FOR_WR:
                readyForWhiteReference = false;
                acknowledge(gatt, command, 0);
                break;
            case FILE_DOWNLOAD:
                answer(gatt, ANSWER_LATENCY_MS, FILE_DOWNLOAD, new byte[]{(byte) takeImageMessage(data)});
                break;
            case RESET:
                acknowledge(gatt, command, 0);
                final int current = link;
                radio.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (current == link) {
                            restart();
                        }
                    }
                }, 2 * ANSWER_LATENCY_MS);
                break;
            case BLE_ID: {
                ByteBuffer out = buffer(130);
                out.put(bleId).putShort((short) bleRevision);
                out.position(50);
                out.put(Arrays.copyOf(storedName.getBytes(StandardCharsets.US_ASCII), 16));
                out.put(Arrays.copyOf(I2S_TAG.getBytes(StandardCharsets.US_ASCII), 64));
                answer(gatt, ANSWER_LATENCY_MS, BLE_ID, out.array());
                break;
            }
            case BLE_STATUS: {
                ByteBuffer out = buffer(8);
                out.putShort((short) 0).putShort((short) rssi).putShort((short) 0)
                        .putShort((short) Math.round(temperature + 3));
                answer(gatt, ANSWER_LATENCY_MS, BLE_STATUS, out.array());
                break;
            }
            case FILE_HEADER: {
                StoredFile file = data.length >= 4 ? files.get(in.getInt()) : null;
                ByteBuffer out = buffer(16);
                if (file != null) {
                    out.putInt((int) file.version).putInt(0).putInt(0).putInt((int) file.checksum);
                }
                answer(gatt, ANSWER_LATENCY_MS, FILE_HEADER, out.array());
                break;
            }
            case DEVICE_NAME:
                storedName = new String(data, 0, Math.min(16, data.length), StandardCharsets.US_ASCII);
                acknowledge(gatt, command, 0);
                break;
            case FILE_LIST: {
                ByteBuffer out = buffer(8 * files.size());
                for (Map.Entry<Integer, StoredFile> file : files.entrySet()) {
                    out.putInt(file.getKey()).putInt((int) file.getValue().version);
                }
                answer(gatt, ANSWER_LATENCY_MS, FILE_LIST, out.array());
                break;
            }
            case WRITE_BLE: {
                boolean valid = data.length == 2;
                if (valid) {
                    powerSaverSeconds = in.getShort() & 0xffff;
                }
                acknowledge(gatt, command, valid ? 0 : 1);
                break;
            }
            case READ_BLE: {
                ByteBuffer out = buffer(4);
                out.putShort((short) advertisingIntervalMs).putShort((short) powerSaverSeconds);
                answer(gatt, ANSWER_LATENCY_MS, READ_BLE, out.array());
                break;
            }
            default:
                acknowledge(gatt, command, 0xff);
                break;
        }
    }

    private void acknowledge(BluetoothGatt gatt, byte command, int status) {
        answer(gatt, ANSWER_LATENCY_MS, ACK, new byte[]{(byte) status, command});
    }

    /** Sends each payload as one answer of the given command, after the delay, if the link still holds. */
    private void answer(final BluetoothGatt gatt, long delay, final byte command, final byte[]... payloads) {
        final int current = link;
        radio.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (byte[] payload : payloads) {
                    for (byte[] packet : packets(command, payload)) {
                        if (current != link || !clients.contains(gatt)) {
                            return;
                        }
                        sendNotification(gatt, REPORTER, packet);
                    }
                }
            }
        }, delay);
    }

    /** [01, BA, command, length LE16, up to 15 bytes], then [n, up to 19 bytes]. */
    static List<byte[]> packets(byte command, byte[] payload) {
        List<byte[]> packets = new ArrayList<>();
        int first = Math.min(FIRST_PAYLOAD, payload.length);
        ByteBuffer head = buffer(5 + first);
        head.put((byte) 1).put(MESSAGE_CONST).put(command).putShort((short) payload.length).put(payload, 0, first);
        packets.add(head.array());
        int number = 2;
        for (int at = first; at < payload.length; at += NEXT_PAYLOAD) {
            int length = Math.min(NEXT_PAYLOAD, payload.length - at);
            byte[] packet = new byte[1 + length];
            packet[0] = (byte) number++;
            System.arraycopy(payload, at, packet, 1, length);
            packets.add(packet);
        }
        return packets;
    }

    // ----- firmware files -----

    private int takeImageMessage(byte[] message) {
        if (image == null) {
            image = new ByteArrayOutputStream();
        }
        image.write(message, 0, message.length);
        byte[] received = image.toByteArray();
        if (received.length < 12) {
            return 0;
        }
        ByteBuffer header = ByteBuffer.wrap(received).order(ByteOrder.LITTLE_ENDIAN);
        int type = header.getInt();
        header.getInt();
        long bodyLength = header.getInt() & 0xffffffffL;
        if (type <= 0 || bodyLength > (1 << 20)) {
            image = null;
            return 1;
        }
        if (received.length > 12 + bodyLength) {
            image = null;
            return 2;
        }
        if (received.length == 12 + bodyLength) {
            image = null;
            storeFile(received);
        }
        return 0;
    }

    private void storeFile(byte[] image) {
        ByteBuffer header = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        int type = header.getInt();
        long version = header.getInt() & 0xffffffffL;
        CRC32 crc = new CRC32();
        crc.update(image);
        files.put(type, new StoredFile(version, crc.getValue()));
    }

    /** A firmware image as the device takes it: [file type u32, version u32, body length u32, body]. */
    public static byte[] image(int fileType, long version, byte[] body) {
        return buffer(12 + body.length).putInt(fileType).putInt((int) version).putInt(body.length).put(body).array();
    }

    // ----- optics -----

    private static double wavelength(int pixel) {
        return FIRST_NM + pixel * (LAST_NM - FIRST_NM) / (double) (PIXELS - 1);
    }

    /** One reading: status 0, then the counts with the lamp at the given share of the exposure. */
    private byte[] reading(double exposure) {
        ByteBuffer out = buffer(4 + 2 * PIXELS);
        out.putInt(0);
        for (int i = 0; i < PIXELS; i++) {
            double nm = wavelength(i);
            double dark = 2000 + 100 * (temperature - 25) + (i * 37 % 11) * 3;
            double lamp = 8000 + 22000 * Math.exp(-Math.pow((nm - 880) / 260, 2));
            double counts = dark + ambientLight + exposure * lamp * reflectance(nm);
            out.putShort((short) Math.max(0, Math.min(65535, Math.round(counts))));
        }
        return out.array();
    }

    private double reflectance(double nm) {
        switch (target) {
            case WHITE_REFERENCE:
                return 0.96;
            case NOTHING:
                return 0;
            case DARK_SAMPLE:
                return 0.02;
            default:
                int m = Math.abs(sample);
                double r = 0.35 + 0.05 * (m % 7)
                        + 0.0004 * ((m % 5) - 2) * (nm - 905)
                        - (0.12 + 0.02 * (m % 4)) * Math.exp(-Math.pow((nm - 970 - 5 * (m % 5)) / 30, 2))
                        + 0.03 * Math.sin((nm - FIRST_NM) / (25.0 + 3 * (m % 9)));
                return Math.max(0.05, Math.min(0.95, r));
        }
    }

    /** The raw sensor value the SDK reads back as the whole degrees of the given temperature. */
    private static long sensorRaw(double celsius) {
        long degrees = (long) Math.floor(celsius);
        long k = Math.max(0, (long) (degrees * 1.4092) - 2);
        while ((long) (k / 1.4092f) < degrees) {
            k++;
        }
        return k + 376;
    }

    // ----- helpers -----

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static long crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.US_ASCII));
        return crc.getValue();
    }
}
