/*
 * The abstract contract for the "Ble" React Native module: each @ReactMethod here is callable from
 * JavaScript and implemented by NativeBleModule. JavaScript numbers arrive as double, so
 * addresses, counts and file numbers are passed as doubles and must be converted by the
 * implementation. Methods taking a Promise answer asynchronously through it, while the void ones
 * return nothing to the caller.
 */
package com.garletec.ble;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeBleSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * BlePackage matches requested names against this constant, and getName returns it, so
     * JavaScript finds the module under this exact string.
     */
    public static final String NAME = "Ble";

    @ReactMethod
    public abstract void getConnectedDeviceId(Promise promise);

    @ReactMethod
    public abstract void getOscillogramDownloadProgress(Promise promise);

    /**
     * The function code arrives as a double and the payload as hex text rather than as a byte
     * array.
     */
    @ReactMethod
    public abstract void sendModbusUserFunction(double functionCode, String payloadHexString, Promise promise);

    public NativeBleSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void requestPermissions(Promise promise);

    @ReactMethod
    public abstract void getBluetoothStatus(Promise promise);

    @ReactMethod
    public abstract void startScanning();

    @ReactMethod
    public abstract void stopScanning();

    @ReactMethod
    public abstract void getDiscoveredDevices(Promise promise);

    @ReactMethod
    public abstract void connectToDevice(String deviceId, String connectionType, Promise promise);

    @ReactMethod
    public abstract void getConnectedConnectionType(Promise promise);

    @ReactMethod
    public abstract void disconnect();

    @ReactMethod
    public abstract void setModbusSlaveAddress(double slaveAddress);

    @ReactMethod
    public abstract void readModbusRegisters(double startAddress, double quantity, Promise promise);

    @ReactMethod
    public abstract void writeModbusRegister(double registerAddress, double value, Promise promise);

    @ReactMethod
    public abstract void downloadOscillogramFile(double fileNumber, String outputPath, Promise promise);

    @ReactMethod
    public abstract void cancelOscillogramDownload();
}
