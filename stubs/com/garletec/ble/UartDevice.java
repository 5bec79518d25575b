/*
 * Stand-in for the device: a BLE peripheral on Robolectric's Bluetooth shadows. It advertises to
 * LE scans, accepts a GATT connection, offers the Nordic UART service and answers Modbus RTU
 * frames: FC 3 and 6 on its own register table, FC 0x41 sub-functions 31, 33 and 34 (open, read
 * at an offset, close) on the files below its folder. A frame with a bad CRC gets no answer.
 */
package com.garletec.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class UartDevice {
    private static final Map<String, UartDevice> DEVICES = new HashMap<>();
    private static final ModbusRtu RTU = ModbusRtu.INSTANCE;
    /** How long a notification takes to cross the link. */
    private static final long LINK_DELAY_MS = 10;

    public final Map<Integer, Integer> registers = new HashMap<>();
    /** The file opened by sub-function 31, null when closed. */
    public byte[] openFile;
    private final File files;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());

    public UartDevice(Context context, String address, String name, File files) {
        this.files = files;
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        DEVICES.put(address, this);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            BluetoothGattService service = new BluetoothGattService(NativeBleModule.NUS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(NativeBleModule.NUS_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tx.addDescriptor(new BluetoothGattDescriptor(NativeBleModule.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(NativeBleModule.NUS_RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(tx);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(tx);
            main.post(gatt::connect);
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    /** Gathers written bytes until a whole request frame is there, then posts the reply. */
    void receive(Gatt link, byte[] bytes) {
        received.writeBytes(bytes);
        byte[] frame = received.toByteArray();
        int length = frame.length < 5 ? 0 : frame[1] == 0x41 ? 7 + (frame[4] & 0xff) : 8;
        if (length == 0 || frame.length < length) {
            return;
        }
        received.reset();
        frame = Arrays.copyOf(frame, length);
        byte[] body = Arrays.copyOfRange(frame, 2, length - 2);
        if (!Arrays.equals(RTU.userFrame(frame[0], frame[1], body), frame)) {
            return;
        }
        byte[] reply = answer(frame[0], frame[1], body);
        BluetoothGattCharacteristic tx = link.real.getService(NativeBleModule.NUS_SERVICE).getCharacteristic(NativeBleModule.NUS_TX);
        for (int from = 0; from < reply.length; from += link.mtu - 3) {
            byte[] piece = Arrays.copyOfRange(reply, from, Math.min(reply.length, from + link.mtu - 3));
            main.postDelayed(() -> link.getGattCallback().onCharacteristicChanged(link.real, tx, piece), LINK_DELAY_MS);
        }
    }

    private byte[] answer(byte slave, byte function, byte[] body) {
        int first = function == 0x41 ? 0 : (body[0] & 0xff) << 8 | (body[1] & 0xff);
        int second = function == 0x41 ? 0 : (body[2] & 0xff) << 8 | (body[3] & 0xff);
        if (function == 3) {
            if (second < 1 || second > 125) {
                return exception(slave, function, 3);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(second * 2);
            for (int i = 0; i < second; i++) {
                int value = registers.getOrDefault(first + i, 0);
                data.write(value >> 8);
                data.write(value);
            }
            return RTU.userFrame(slave, function, data.toByteArray());
        }
        if (function == 6) {
            registers.put(first, second);
            return RTU.userFrame(slave, function, body);
        }
        if (function != 0x41) {
            return exception(slave, function, 1);
        }
        byte[] data = Arrays.copyOfRange(body, 3, body.length);
        byte[] payload;
        switch (body[0]) {
            case 31:
                String path = new String(data, 1, data.length - 2, StandardCharsets.UTF_8);
                try {
                    openFile = Files.readAllBytes(new File(files, path).toPath());
                } catch (IOException e) {
                    return exception(slave, function, 2);
                }
                payload = new byte[]{(byte) (openFile.length >> 24), (byte) (openFile.length >> 16), (byte) (openFile.length >> 8), (byte) openFile.length};
                break;
            case 33:
                if (openFile == null) {
                    return exception(slave, function, 2);
                }
                int offset = Math.min(RTU.readUint32Be(data, 1), openFile.length);
                payload = Arrays.copyOfRange(openFile, offset, Math.min(openFile.length, offset + (data[5] & 0xff)));
                break;
            case 34:
                openFile = null;
                payload = new byte[0];
                break;
            default:
                return exception(slave, function, 1);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(body, 0, 2);
        reply.write(1 + payload.length);
        reply.write(0);
        reply.writeBytes(payload);
        return RTU.userFrame(slave, function, reply.toByteArray());
    }

    private static byte[] exception(byte slave, byte function, int code) {
        return RTU.userFrame(slave, (byte) (function | 0x80), new byte[]{(byte) code});
    }

    /** The device's end of the link: it sees what the app writes and sets the MTU it accepts. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        BluetoothGatt real;
        int mtu = 23;

        @Implementation
        protected boolean requestMtu(int mtu) {
            // On Android, onMtuChanged arrives later, after the exchange with the peer. This stub
            // caps the value at 247 and calls back at once, inside requestMtu, with status 0.
            this.mtu = Math.min(mtu, 247);
            getGattCallback().onMtuChanged(real, this.mtu, 0);
            return true;
        }

        @Implementation
        protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            UartDevice device = DEVICES.get(real.getDevice().getAddress());
            if (device != null) {
                // Android sends the value over the radio, and the peer's reply comes later. Here
                // the bytes reach the registered device at once, before the shadow's own handling,
                // and the reply is posted with a delay.
                device.receive(this, value);
            }
            return super.writeCharacteristic(characteristic, value, writeType);
        }
    }
}
