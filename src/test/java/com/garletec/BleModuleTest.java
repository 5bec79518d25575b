/*
 * Robolectric tests that drive the Ble module through Bridge, against a UartDevice made on
 * Bridge.DEVICE with a temp folder the tests fill with OSC files. JUnit makes a new instance per
 * test, so the module, adapter state and permissions start fresh each time. Most calls go through
 * ble(), which waits for settlement by running the main looper. Tests that need to see a call
 * mid-flight use bridge.call and step the fake clock with idle. The last group connects to an
 * address with no device behind it and feeds GATT and bond events by hand.
 */
package com.garletec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.garletec.ble.GattCallback;
import com.garletec.ble.NativeBleModule;
import com.garletec.ble.UartDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
    /**
     * No UartDevice is created for this address, so a connect to it never completes by itself.
     */
    private static final String ABSENT = "AA:BB:CC:DD:EE:FF";
    private final Bridge bridge;
    private final File files;
    private final UartDevice device;
    private final NativeBleModule module;

    public BleModuleTest() throws Exception {
        bridge = new Bridge();
        files = Files.createTempDirectory("device").toFile();
        device = bridge.device(files);
        // Cast to the concrete class so tests can read the public link state through its getters.
        module = (NativeBleModule) bridge.modules.get("Ble");
    }

    private Bridge.Call ble(String method, Object... args) throws Exception {
        return bridge.call("Ble", method, args).await();
    }

    private void connect() throws Exception {
        assertEquals(true, ble("connectToDevice", Bridge.DEVICE, "ble").value);
    }

    private static void idle(long millis) {
        // Advances the fake clock and runs whatever falls due, so delays such as the 3 s timeout
        // can be stepped to the millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void permissionsAndStatus() throws Exception {
        // Bridge grants the permissions, so nothing is missing and the call resolves true.
        assertEquals(true, ble("requestPermissions").value);
        assertEquals("on", ble("getBluetoothStatus").value);
        shadowOf(bridge.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With a permission missing and no activity attached, the module resolves false.
        assertEquals(false, ble("requestPermissions").value);
        shadowOf(bridge.adapter).setEnabled(false);
        assertEquals("off", ble("getBluetoothStatus").value);
    }

    @Test
    public void scanFindsTheDeviceOnce() throws Exception {
        ble("startScanning");
        // A second start clears and scans again; the address-keyed map still holds the device
        // once.
        ble("startScanning");
        ble("stopScanning");
        JavaOnlyArray devices = (JavaOnlyArray) ble("getDiscoveredDevices").value;
        assertEquals(1, devices.size());
        assertEquals(JavaOnlyMap.of("id", Bridge.DEVICE, "name", "Garletec", "rssi", -60.0, "type", "ble"), devices.getMap(0));
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        // This address has only five octets, so checkBluetoothAddress rejects it.
        assertEquals("E_CONNECT", ble("connectToDevice", "C4:DE:E2:19:5A", "ble").code);
        assertEquals("E_CONNECT", ble("connectToDevice", Bridge.DEVICE, "usb").code);
        assertNull(ble("getConnectedDeviceId").value);
        connect();
        assertEquals(Bridge.DEVICE, ble("getConnectedDeviceId").value);
        assertEquals("ble", ble("getConnectedConnectionType").value);
        ble("disconnect");
        assertNull(ble("getConnectedDeviceId").value);
        assertNull(ble("getConnectedConnectionType").value);
        // After disconnect the write characteristic is null, so the request rejects at once with
        // "Not connected".
        assertEquals("E_MODBUS", ble("readModbusRegisters", 0.0, 1.0).code);
    }

    @Test
    public void registersAreWrittenAndRead() throws Exception {
        connect();
        ble("setModbusSlaveAddress", 1.0);
        assertEquals(true, ble("writeModbusRegister", 5.0, 1234.0).value);
        ShadowBluetoothGatt link = shadowOf(module.getBluetoothGatt());
        // The slave address set just before is the first byte of the written frame.
        assertEquals(1, link.getLatestWrittenBytes()[0]);
        // Reading registers 4 to 6 returns the value just written to register 5 between two zeros.
        assertEquals(JavaOnlyArray.of(0.0, 1234.0, 0.0), ble("readModbusRegisters", 4.0, 3.0).value);
        assertEquals("Modbus exception 3", ble("readModbusRegisters", 0.0, 200.0).message);
    }

    @Test
    public void userFunctionsAnswerWithTheirPayload() throws Exception {
        connect();
        Files.createDirectories(files.toPath().resolve("OSC"));
        Files.write(files.toPath().resolve("OSC/0012.gzi"), new byte[300]);
        String open = "02 2F 4F 53 43 2F 30 30 31 32 2E 67 7A 69 00";
        assertEquals("00 00 01 2C", ble("sendModbusUserFunction", 31.0, open).value);
        assertEquals("00 00", ble("sendModbusUserFunction", 33.0, "0C 00 00 01 2A 07").value);
        // A reply with an empty payload resolves to an empty hex string.
        assertEquals("", ble("sendModbusUserFunction", 34.0, "0C").value);
        Bridge.Call unknown = ble("sendModbusUserFunction", 99.0, "");
        assertEquals("E_MODBUS", unknown.code);
        assertEquals("Modbus exception 1", unknown.message);
        // The payload fails to parse, so the call rejects before any frame is sent.
        assertEquals("E_MODBUS", ble("sendModbusUserFunction", 31.0, "0x zz").code);
    }

    @Test
    public void replyTimesOutAfterThreeSeconds() throws Exception {
        connect();
        // 256 data bytes wrap the length byte to 0, so the device cannot read the frame and stays silent.
        Bridge.Call call = bridge.call("Ble", "sendModbusUserFunction", 40.0, "00 ".repeat(256));
        // Just short of MODBUS_TIMEOUT_MS, the call must still be open.
        idle(2999);
        assertFalse(call.settled);
        idle(1);
        assertEquals("Modbus response timeout", call.message);
        // After the timeout the queue is free again, so the next request is sent and answered.
        assertEquals(JavaOnlyArray.of(0.0), ble("readModbusRegisters", 0.0, 1.0).value);
    }

    @Test
    public void downloadWritesTheDeviceFile() throws Exception {
        byte[] content = new byte[1000];
        // Seed 7 makes the content repeat from run to run; 1000 bytes are read in four chunks.
        new Random(7).nextBytes(content);
        Files.createDirectories(files.toPath().resolve("OSC"));
        Files.write(files.toPath().resolve("OSC/0007.gzi"), content);
        Files.write(files.toPath().resolve("OSC/0003.gzi"), new byte[0]);
        File out = new File(files, "out.gzi");
        // Before connect, the open request fails with "Not connected", so the download rejects
        // with E_OSC and leaves the slot free.
        assertEquals("E_OSC", ble("downloadOscillogramFile", 7.0, out.getPath()).code);
        connect();
        Bridge.Call download = bridge.call("Ble", "downloadOscillogramFile", 7.0, out.getPath());
        idle(20);
        // 20 ms of looper time is expected to cover the open and exactly one 254-byte read.
        assertEquals(JavaOnlyMap.of("received", 254.0, "total", 1000.0), ble("getOscillogramDownloadProgress").value);
        assertEquals(out.getPath(), download.await().value);
        assertArrayEquals(content, Files.readAllBytes(out.toPath()));
        assertEquals(JavaOnlyMap.of("received", 1000.0, "total", 1000.0), ble("getOscillogramDownloadProgress").value);
        // An empty device file gives a total of 0, so no reads are made and the path of an empty
        // file is resolved.
        assertEquals(0, Files.size(new File(ble("downloadOscillogramFile", 3.0, out.getPath()).value.toString()).toPath()));
        Bridge.Call missing = ble("downloadOscillogramFile", 9.0, out.getPath());
        assertEquals("E_OSC", missing.code);
        // The open request for a file that does not exist comes back as a Modbus exception and
        // rejects the download.
        assertEquals("Modbus exception 2", missing.message);
    }

    @Test
    public void cancelStopsClosesAndDeletes() throws Exception {
        Files.createDirectories(files.toPath().resolve("OSC"));
        Files.write(files.toPath().resolve("OSC/0007.gzi"), new byte[1000]);
        File out = new File(files, "out.gzi");
        connect();
        Bridge.Call download = bridge.call("Ble", "downloadOscillogramFile", 7.0, out.getPath());
        idle(20);
        // The cancel lands between chunks, so the chunk in flight finishes before the close frame
        // is sent.
        ble("cancelOscillogramDownload");
        assertEquals("E_CANCELLED", download.await().code);
        // A null openFile shows that the close frame reached the device even though the download
        // was cancelled.
        assertNull(device.openFile);
        assertFalse(out.exists());
    }

    /** Connects to an address no device answers, so the test drives the link's callbacks. */
    private Bridge.Call pendingConnect() throws Exception {
        return bridge.call("Ble", "connectToDevice", ABSENT, "ble");
    }

    private ShadowBluetoothDevice absent() {
        return shadowOf(bridge.adapter.getRemoteDevice(ABSENT));
    }

    @Test
    public void transientFailuresRetryWithGrowingDelayThenReject() throws Exception {
        Bridge.Call call = pendingConnect();
        for (int retry = 1; retry <= 3; retry++) {
            absent().simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
            idle(retry * 1000L - 1);
            assertEquals(retry, absent().getBluetoothGatts().size());
            idle(1);
            assertEquals(retry + 1, absent().getBluetoothGatts().size());
        }
        assertFalse(call.settled);
        // A fourth transient failure finds connectRetries at 3, so the connect is rejected.
        absent().simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("Disconnected from device (status=133)", call.message);
    }

    @Test
    public void otherFailuresRejectAndStaleLinksClose() throws Exception {
        Bridge.Call call = pendingConnect();
        // Status 19 is not one that retries, so the first failure rejects.
        absent().simulateGattConnectionChange(19, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("E_CONNECT", call.code);
        assertEquals("Disconnected from device (status=19)", call.message);

        BluetoothGatt stale = ShadowBluetoothGatt.newInstance(bridge.adapter.getRemoteDevice(ABSENT));
        // A callback for a GATT the module never opened must close that object and must not mark
        // the module connected.
        new GattCallback(module).onConnectionStateChange(stale, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(shadowOf(stale).isClosed());
        assertNull(ble("getConnectedDeviceId").value);
    }

    private void bond(String address, int state) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bridge.adapter.getRemoteDevice(address));
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        // The broadcast reaches the receiver only when the main looper runs, which idle(0) does
        // without moving the clock.
        bridge.app.sendBroadcast(intent);
        idle(0);
    }

    @Test
    public void droppedPairingRetriesTheConnect() throws Exception {
        pendingConnect();
        ShadowBluetoothDevice absent = absent();
        bond(Bridge.DEVICE, BluetoothDevice.BOND_BONDING);
        bond(Bridge.DEVICE, BluetoothDevice.BOND_NONE);
        // Bond events for a different address are ignored: the flag stays false and no new GATT is
        // opened.
        assertFalse(module.getConnectSawBonding());
        assertEquals(1, absent.getBluetoothGatts().size());
        bond(ABSENT, BluetoothDevice.BOND_BONDING);
        bond(ABSENT, BluetoothDevice.BOND_NONE);
        // Bonding followed by none for the pending address makes the module close the first GATT
        // and open a second.
        assertEquals(2, absent.getBluetoothGatts().size());
        assertTrue(shadowOf(absent.getBluetoothGatts().get(0)).isClosed());
    }
}
