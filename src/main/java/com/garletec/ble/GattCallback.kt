/*
 * Runs the GATT connect sequence. A connected callback raises the connection priority, and after
 * 600 ms it hands off to requestMtuThenDiscover. onMtuChanged then starts service discovery.
 * onServicesDiscovered binds the UART characteristics and enables notifications. A successful
 * descriptor write resolves the connect 250 ms later. Notified and read bytes go to
 * handleModbusBytes, and write callbacks drive chunked Modbus frames. Retryable disconnects
 * reconnect with a growing delay; any other disconnect fails the link.
 */
package com.garletec.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log

@SuppressLint("MissingPermission")
internal class GattCallback(
    private val module: NativeBleModule
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Identity, not equality, decides whether a callback belongs to the accepted connection.
        val isCurrent = gatt === module.acceptedGatt
        Log.i(
            "NativeBle",
            "onConnectionStateChange status=$status newState=$newState current=$isCurrent"
        )
        if (gatt !== module.acceptedGatt) {
            // An unaccepted handle is adopted only if a connect is waiting on its first successful
            // connected callback and no handle is accepted yet. Any other handle is treated as
            // stale and closed, unless it already reports disconnected.
            if (module.awaitingGattOpen &&
                module.acceptedGatt == null &&
                newState == BluetoothProfile.STATE_CONNECTED &&
                status == BluetoothGatt.GATT_SUCCESS &&
                module.connectPromise != null
            ) {
                module.acceptedGatt = gatt
                module.bluetoothGatt = gatt
            } else {
                Log.w("NativeBle", "ignore stale GATT callback status=$status newState=$newState")
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    try { gatt.close() } catch (_: Exception) {}
                }
                return
            }
        }
        // Cleared for every accepted callback, so later callbacks from other handles are treated
        // as stale.
        module.awaitingGattOpen = false

        if (newState == BluetoothProfile.STATE_CONNECTED &&
            status == BluetoothGatt.GATT_SUCCESS
        ) {
            module.connectRetries = 0
            module.connectedDeviceId = gatt.device.address
            module.connectedConnectionType = "ble"
            module.bluetoothGatt = gatt
            // Resetting this lets onMtuChanged start discovery for the new connection.
            module.servicesDiscovered = false
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
            module.mainHandler.postDelayed(
                { module.requestMtuThenDiscover(gatt) },
                600L
            )
            return
        }

        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The retry limit lives in shouldRetryGattConnect. Here the delay grows with the
            // count: retry 1 waits 1000 ms and retry 2 waits 2000 ms.
            if (module.shouldRetryGattConnect(status) && module.connectPromise != null) {
                module.connectRetries += 1
                Log.w("NativeBle", "GATT status=$status, retry ${module.connectRetries}/3")
                module.awaitingGattOpen = false
                module.acceptedGatt = null
                module.bluetoothGatt = null
                try { gatt.close() } catch (_: Exception) {}
                // With no pending address there is nothing to reconnect to, so the code falls
                // through to failCurrentLink.
                val address = module.pendingConnectAddress
                if (address != null) {
                    val delay = module.connectRetries * 1000L
                    module.mainHandler.postDelayed(
                        { module.startGattConnection(address) },
                        delay
                    )
                    return
                }
            }
            module.failCurrentLink("Disconnected from device (status=$status)")
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Set before the status check, so a later MTU change never starts discovery again, even
        // after a failure.
        module.servicesDiscovered = true
        if (status != BluetoothGatt.GATT_SUCCESS) {
            module.failCurrentLink("Service discovery failed (status=$status)")
            return
        }

        val hasUart = module.bindUartCharacteristics(gatt)
        if (!hasUart) {
            module.failCurrentLink("Nordic UART service was not found")
            return
        }

        val notifyCharacteristic = module.notifyCharacteristic
        if (notifyCharacteristic == null) {
            module.failCurrentLink("NUS TX characteristic 6e400003 was not found")
            return
        }

        // An MTU of 23 or less means no larger size was agreed, so 517 is requested. Notifications
        // are enabled without waiting for that exchange to finish.
        if (module.negotiatedMtu <= 23) {
            gatt.requestMtu(517)
        }
        module.enableNotifications(gatt, notifyCharacteristic)
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // The pre-33 overload reads characteristic.value; a null value is dropped.
        val value = characteristic.value ?: return
        module.handleModbusBytes(value)
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            characteristic.value?.let { module.handleModbusBytes(it) }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            module.failModbus("Failed to write Modbus frame (status=$status)")
            return
        }
        // For writes with response, each successful write sends the next chunk until
        // modbusWriteOffset reaches the frame size. Writes without response are not advanced here.
        if (!module.writeWithoutResponse) {
            val frame = module.modbusWriteFrame
            if (frame != null && module.modbusWriteOffset < frame.size) {
                module.writeNextModbusChunk(gatt, characteristic)
            }
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            module.failCurrentLink("Failed to enable NUS notifications (status=$status)")
            return
        }
        // Any successful descriptor write resolves the connect, after a 250 ms pause.
        module.mainHandler.postDelayed({ module.resolveConnect(true) }, 250L)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        Log.d("NativeBle", "MTU changed: $mtu status=$status")
        // A failed exchange keeps the earlier negotiatedMtu, but discovery still starts. The check
        // below limits discovery to the current handle and to a connection that has not discovered
        // yet.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            module.negotiatedMtu = mtu
        }
        // Service discovery starts once the MTU exchange has completed.
        if (!module.servicesDiscovered && gatt == module.bluetoothGatt) {
            gatt.discoverServices()
        }
    }

    // region API 33+
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // The API 33+ overloads get the bytes as a parameter and feed the same handler as the
        // older ones.
        module.handleModbusBytes(value)
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            module.handleModbusBytes(value)
        }
    }
    // endregion
}
