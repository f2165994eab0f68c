/*
 * Answers the BLE service's device commands at once with fixed results, with no device involved. A
 * single eagerly created instance is reached through getInstance(). Most overridden commands
 * report success to their handler synchronously, on the calling thread, before returning true. The
 * spectrum, white reference and BLE write commands throw a RuntimeException instead.
 */
package com.jalvotec.researcher.mock;

import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.BleIDResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.DeviceIdResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;

import java.util.LinkedList;

public class MockScioService extends SCiOBLeService {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final MockScioService instance = new MockScioService();

    public static synchronized MockScioService getInstance() {
        return instance;
    }

    private MockScioService() {
    }

    @Override
    public boolean performFileDownload(byte[] fileData, int blockSizeLimit, ResponseCommandHandler handler) {
        handler.onCommandComplete(true, null);
        return true;
    }

    @Override
    public boolean performReadBattery(ResponseCommandHandler handler) {
        ResponseCommand command = new ResponseCommand();
        // A fixed 16-byte payload wrapped in one response command and handed over as if it had
        // been read from the device.
        command.setData(new byte[]{20, 0, 100, 3, 66, -28, 28, 13, 58, 0, 0, -124, 0, 0, 0, 60});
        LinkedList<ResponseCommand> commands = new LinkedList<ResponseCommand>();
        commands.add(command);
        handler.onCommandComplete(true, commands);
        return true;
    }

    @Override
    public boolean performReadBle(ResponseCommandHandler handler) {
        ResponseCommand command = new ResponseCommand();
        command.setData(new byte[]{5, 5, 5, 5});
        LinkedList<ResponseCommand> commands = new LinkedList<ResponseCommand>();
        commands.add(command);
        handler.onCommandComplete(true, commands);
        return true;
    }

    @Override
    public boolean performReadDeviceBleId(ResponseCommandHandler handler) {
        // The handler must be a BleIDResponseCommandHandler or the cast throws ClassCastException.
        // It gets fixed literal values through onBleId instead of onCommandComplete.
        BleIDResponseCommandHandler bleHandler = (BleIDResponseCommandHandler) handler;
        bleHandler.onBleId("bleId", 128, "device_name", "i2stag");
        return true;
    }

    @Override
    public boolean performReadDeviceId(ResponseCommandHandler handler) {
        // The same cast rule applies with DeviceIdResponseCommandHandler, which gets two fixed id
        // strings.
        DeviceIdResponseCommandHandler deviceHandler = (DeviceIdResponseCommandHandler) handler;
        deviceHandler.onDeviceId("diveDspId", "aptinaId");
        return true;
    }

    @Override
    public boolean performReadTemperature(ResponseCommandHandler handler) {
        TemperatureResponseCommandHandler temp = (TemperatureResponseCommandHandler) handler;
        // All three temperature readings are reported as 25.0.
        temp.onTemperature(true, new TemperatureResponseCommandHandler.DeviceTemperature(25.0F, 25.0F, 25.0F));
        return true;
    }

    @Override
    public boolean performReadyForWR(ResponseCommandHandler handler) {
        handler.onCommandComplete(true, null);
        return true;
    }

    @Override
    public boolean performResetDevice(ResponseCommandHandler handler) {
        handler.onCommandComplete(true, null);
        return true;
    }

    @Override
    public boolean performSpectrum(ResponseCommandHandler handler) {
        // These three commands fail with a RuntimeException before the handler is ever called.
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean performWhiteReference(ResponseCommandHandler handler) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean performWriteBle(int value, ResponseCommandHandler handler) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean performWriteUserDeviceName(String deviceName, ResponseCommandHandler handler) {
        ResponseCommand command = new ResponseCommand();
        // An empty data array, so the handler gets one command that holds no bytes.
        command.setData(new byte[]{});
        LinkedList<ResponseCommand> commands = new LinkedList<ResponseCommand>();
        commands.add(command);
        handler.onCommandComplete(true, commands);
        return true;
    }
}
