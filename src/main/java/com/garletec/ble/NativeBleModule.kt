/*
 * Runs one Bluetooth LE link at a time for the React bridge and carries Modbus RTU traffic over
 * it. connectToDevice first tears down any earlier link, then registers a BondReceiver and opens
 * GATT. GattCallback and BondReceiver are built with this module, so the public fields and methods
 * outside the spec's overrides are the state and steps they can reach. Every Modbus call goes
 * through request, which queues a frame with its handler. sendNextModbusRequest keeps exactly one
 * frame in flight, and finishModbus passes its reply or error on and starts the next.
 * failCurrentLink is the one teardown path: it settles the pending connect, clears the link and
 * fails all waiting requests.
 */
package com.garletec.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.PermissionAwareActivity
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * The Ble native module: an LE link to one device over the Nordic UART service, Modbus RTU
 * requests over it one at a time, and oscillogram file downloads built on those requests.
 */
@SuppressLint("MissingPermission")
class NativeBleModule(reactContext: ReactApplicationContext) : NativeBleSpec(reactContext) {
    /**
     * Used only to schedule and cancel the Modbus reply timeout on the main looper.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null while a connect is in progress; resolveConnect and failCurrentLink both clear it,
     * so the promise is settled at most once.
     */
    var connectPromise: Promise? = null
    /**
     * Kept so retryAfterBondDrop can reopen the same device; cleared as soon as the connect
     * settles.
     */
    var pendingConnectAddress: String? = null
    /**
     * Reset at every connect and bond-drop retry, so bonding seen in one attempt does not carry
     * into the next.
     */
    var connectSawBonding = false
    /**
     * Compared with 3 in shouldRetryGattConnect and reset to 0 for each new connect.
     */
    var connectRetries = 0
    /**
     * Stays null while connectGatt is still running (awaitingGattOpen is true then) and is set to
     * the returned object afterwards; closeGatt nulls it again.
     */
    var acceptedGatt: BluetoothGatt? = null
    var bluetoothGatt: BluetoothGatt? = null
    var awaitingGattOpen = false
    var connectedDeviceId: String? = null
    var connectedConnectionType: String? = null
    var servicesDiscovered = false
    /**
     * 23 is the default BLE ATT MTU; chunk sizes are worked out from it, and failCurrentLink
     * restores it.
     */
    var negotiatedMtu = 23
    var writeCharacteristic: BluetoothGattCharacteristic? = null
    var notifyCharacteristic: BluetoothGattCharacteristic? = null
    var writeWithoutResponse = false
    /**
     * Frame currently being written; modbusWriteOffset is the index of its next unsent byte, and
     * finishModbus clears the frame so late write completions send nothing.
     */
    var modbusWriteFrame: ByteArray? = null
    var modbusWriteOffset = 0

    /**
     * Registered only while a connect is pending and unregistered when it settles.
     */
    private var bondReceiver: BondReceiver? = null
    /**
     * Keyed by address, so repeated adverts replace the entry with the latest RSSI while keeping
     * first-seen order.
     */
    private val discovered = LinkedHashMap<String, ScanResult>()
    /**
     * Leads the register read and write frames; user-function frames are built without it.
     */
    private var slaveAddress = 0xF8.toByte()
    private val modbus = ModbusRtu.INSTANCE
    /**
     * Each entry pairs a frame with a handler that receives either (reply, null) or (null, error).
     */
    private val modbusQueue = ArrayDeque<Pair<ByteArray, (ByteArray?, String?) -> Unit>>()
    /**
     * Handler of the request in flight; while it is non-null, sendNextModbusRequest sends nothing.
     */
    private var modbusPending: ((ByteArray?, String?) -> Unit)? = null
    /**
     * Notification bytes gathered for the pending reply; reset on every send.
     */
    private var modbusResponse = ByteArray(0)
    /**
     * Posted for MODBUS_TIMEOUT_MS on each send and removed in finishModbus, so it fires only if
     * no full reply or error comes first.
     */
    private val modbusTimeout = Runnable { failModbus("Modbus response timeout") }
    private var downloadPromise: Promise? = null
    private var downloadCancelled = false
    private var downloadReceived = 0
    private var downloadTotal = 0

    /**
     * Looked up again on each access; null when there is no BluetoothManager or adapter.
     */
    private val adapter: BluetoothAdapter?
        get() = (reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            discovered[result.device.address] = result
        }
    }

    override fun requestPermissions(promise: Promise) {
        // Android 12 and later need the scan and connect permissions; earlier versions need fine
        // location for LE scans.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val missing = permissions.filter {
            reactApplicationContext.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return promise.resolve(true)
        // Without an activity that can ask, a missing permission resolves false rather than
        // rejecting.
        val activity = currentActivity as? PermissionAwareActivity ?: return promise.resolve(false)
        activity.requestPermissions(missing.toTypedArray(), 1) { _, _, results ->
            promise.resolve(results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED })
            true
        }
    }

    override fun getBluetoothStatus(promise: Promise) {
        val adapter = adapter
        promise.resolve(if (adapter == null) "unsupported" else if (adapter.isEnabled) "on" else "off")
    }

    override fun startScanning() {
        // Clearing here means each scan lists only the devices it saw itself.
        discovered.clear()
        // Does nothing when there is no adapter or no LE scanner, as when Bluetooth is off.
        adapter?.bluetoothLeScanner?.startScan(scanCallback)
    }

    override fun stopScanning() {
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    override fun getDiscoveredDevices(promise: Promise) {
        val devices = Arguments.createArray()
        for (result in discovered.values) {
            devices.pushMap(Arguments.createMap().apply {
                putString("id", result.device.address)
                // May be null when the device has not advertised a name.
                putString("name", result.device.name)
                putInt("rssi", result.rssi)
                putString("type", "ble")
            })
        }
        promise.resolve(devices)
    }

    override fun connectToDevice(deviceId: String, connectionType: String, promise: Promise) {
        if (connectionType != "ble") {
            return promise.reject("E_CONNECT", "Unsupported connection type: $connectionType")
        }
        // checkBluetoothAddress accepts only upper-case hex, so "c4:de:e2:19:5a:01" passes only
        // after this.
        val address = deviceId.uppercase()
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return promise.reject("E_CONNECT", "Invalid device address: $deviceId")
        }
        // Tearing down before the new promise is stored means the old connect is rejected with
        // "Disconnected" and this one is left untouched.
        disconnect()
        connectPromise = promise
        pendingConnectAddress = address
        connectSawBonding = false
        connectRetries = 0
        bondReceiver = BondReceiver(this).also {
            reactApplicationContext.registerReceiver(it, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        }
        startGattConnection(address)
    }

    override fun getConnectedDeviceId(promise: Promise) = promise.resolve(connectedDeviceId)

    override fun getConnectedConnectionType(promise: Promise) = promise.resolve(connectedConnectionType)

    override fun disconnect() = failCurrentLink("Disconnected")

    /**
     * Reopens GATT for the pending address; failCurrentLink runs when there is no adapter to give
     * a device.
     */
    fun startGattConnection(address: String) {
        val device = adapter?.getRemoteDevice(address)
            ?: return failCurrentLink("Bluetooth is not supported")
        acceptedGatt = null
        awaitingGattOpen = true
        // A callback that comes before connectGatt returns is adopted by GattCallback.
        bluetoothGatt = device.connectGatt(reactApplicationContext, false, GattCallback(this), BluetoothDevice.TRANSPORT_LE)
        // Only after this does the returned object become the one callbacks are accepted from.
        acceptedGatt = bluetoothGatt
    }

    /**
     * Only these three statuses retry, and only while fewer than three retries have been made, so
     * the fourth such failure rejects.
     */
    fun shouldRetryGattConnect(status: Int) = status in intArrayOf(133, 8, 62) && connectRetries < 3

    /**
     * Does nothing unless a connect is still pending; the old GATT is closed before a new one is
     * opened, so only one link object stays live.
     */
    fun retryAfterBondDrop() {
        val address = pendingConnectAddress ?: return
        if (connectPromise == null) return
        connectSawBonding = false
        closeGatt()
        startGattConnection(address)
    }

    fun requestMtuThenDiscover(gatt: BluetoothGatt) {
        // If the MTU request cannot be started, services are discovered straight away at the
        // current MTU.
        if (!gatt.requestMtu(517)) gatt.discoverServices()
    }

    /**
     * RX is the characteristic written to and TX the one that notifies; only a missing service or
     * RX fails, and TX may be null.
     */
    fun bindUartCharacteristics(gatt: BluetoothGatt): Boolean {
        val service = gatt.getService(NUS_SERVICE) ?: return false
        val rx = service.getCharacteristic(NUS_RX) ?: return false
        writeCharacteristic = rx
        notifyCharacteristic = service.getCharacteristic(NUS_TX)
        // An RX without PROPERTY_WRITE is written without response.
        writeWithoutResponse = (rx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
        return true
    }

    /**
     * Both the local notification flag and the CCCD write are needed before the peer sends
     * notifications; either failing tears down the link.
     */
    fun enableNotifications(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val cccd = characteristic.getDescriptor(CCCD)
        if (!gatt.setCharacteristicNotification(characteristic, true) || cccd == null) {
            return failCurrentLink("Failed to enable NUS notifications")
        }
        val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the write returns a status code; older versions set the
            // value on the descriptor and return a boolean.
            gatt.writeDescriptor(cccd, value) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            cccd.setValue(value) && gatt.writeDescriptor(cccd)
        }
        if (!written) failCurrentLink("Failed to enable NUS notifications")
    }

    /**
     * Does nothing if no connect is pending; the promise is cleared before it is resolved.
     */
    fun resolveConnect(success: Boolean) {
        val promise = connectPromise ?: return
        connectPromise = null
        pendingConnectAddress = null
        unregisterBondReceiver()
        promise.resolve(success)
    }

    /**
     * finishModbus then pulls the next queued request, and since the link is already cleared that
     * one fails with "Not connected". The loop then fails the rest with this message.
     */
    fun failCurrentLink(message: String) {
        connectPromise?.reject("E_CONNECT", message)
        connectPromise = null
        pendingConnectAddress = null
        unregisterBondReceiver()
        closeGatt()
        connectedDeviceId = null
        connectedConnectionType = null
        writeCharacteristic = null
        notifyCharacteristic = null
        negotiatedMtu = 23
        failModbus(message)
        while (modbusQueue.isNotEmpty()) modbusQueue.removeFirst().second(null, message)
    }

    /**
     * The fields are cleared before the old object is disconnected and closed. Exceptions from
     * either call are dropped, so teardown always runs to the end.
     */
    private fun closeGatt() {
        val gatt = bluetoothGatt
        acceptedGatt = null
        bluetoothGatt = null
        awaitingGattOpen = false
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: Exception) {
        }
    }

    private fun unregisterBondReceiver() {
        // Nulling it afterwards makes a second call a no-op; unregistering a receiver twice would
        // throw.
        bondReceiver?.let { reactApplicationContext.unregisterReceiver(it) }
        bondReceiver = null
    }

    override fun setModbusSlaveAddress(slaveAddress: Double) {
        // toInt truncates and toByte keeps the low 8 bits, so 248.0 gives 0xF8 and 256.0 gives 0.
        this.slaveAddress = slaveAddress.toInt().toByte()
    }

    override fun readModbusRegisters(startAddress: Double, quantity: Double, promise: Promise) {
        request(modbus.frame(slaveAddress, 3, startAddress.toInt(), quantity.toInt()), rejecter(promise, "E_MODBUS")) { reply ->
            val values = Arguments.createArray()
            // The reply holds address, function and byte count, then big-endian pairs. A byte
            // count of 6 gives i = 3, 5, 7, which is three values.
            for (i in 3 until 3 + (reply[2].toInt() and 0xff) step 2) {
                // and and shl are infix calls of equal precedence evaluated left to right, so the
                // masked high byte is shifted.
                values.pushInt((reply[i].toInt() and 0xff shl 8) or (reply[i + 1].toInt() and 0xff))
            }
            promise.resolve(values)
        }
    }

    override fun writeModbusRegister(registerAddress: Double, value: Double, promise: Promise) {
        // Function 6 answers with an echo, so any non-exception reply resolves true.
        request(modbus.frame(slaveAddress, 6, registerAddress.toInt(), value.toInt()), rejecter(promise, "E_MODBUS")) {
            promise.resolve(true)
        }
    }

    override fun sendModbusUserFunction(functionCode: Double, payloadHexString: String, promise: Promise) {
        val data = try {
            // A bad hex string rejects here before anything is queued.
            modbus.parseHex(payloadHexString)
        } catch (e: NumberFormatException) {
            return promise.reject("E_MODBUS", "Invalid hex payload: $payloadHexString", e)
        }
        userFunction(modbus.userFunctionFrame(functionCode.toInt(), data), rejecter(promise, "E_MODBUS")) {
            promise.resolve(modbus.toHex(it))
        }
    }

    override fun downloadOscillogramFile(fileNumber: Double, outputPath: String, promise: Promise) {
        // Only one download at a time; the check comes before the output file is opened.
        if (downloadPromise != null) return promise.reject("E_OSC", "A download is already running")
        val number = fileNumber.toInt()
        val output = File(outputPath)
        val stream = try {
            FileOutputStream(output)
        } catch (e: Exception) {
            return promise.reject("E_OSC", e.message, e)
        }
        // Closes the stream and lets finishDownload delete the partial file; because
        // finishDownload clears downloadPromise, a second failure does nothing.
        val fail = { message: String? -> stream.close(); finishDownload(output, "E_OSC", message) }
        downloadPromise = promise
        downloadCancelled = false
        downloadReceived = 0
        downloadTotal = 0
        userFunction(modbus.oscillogramOpenFrame(number), fail) { payload ->
            if (payload.size < 4) return@userFunction fail("Invalid file size")
            // The first four payload bytes are read as a big-endian unsigned size.
            downloadTotal = modbus.readUint32Be(payload, 0)
            readOscillogram(number, output, stream, fail)
        }
    }

    /**
     * Each chunk is requested only after the previous one is written, so chunks arrive in order.
     * Cancellation is checked only between chunks.
     */
    private fun readOscillogram(number: Int, output: File, stream: FileOutputStream, fail: (String?) -> Unit) {
        if (downloadCancelled || downloadReceived >= downloadTotal) {
            stream.close()
            // The close frame goes out both on completion and on cancel. A total of 0 skips
            // straight here and resolves an empty file.
            return closeOscillogram(number) {
                if (downloadCancelled) finishDownload(output, "E_CANCELLED", "Download cancelled")
                else finishDownload(output, null, null)
            }
        }
        // 1000 bytes are read as 254, 254, 254 and 238.
        val length = minOf(254, downloadTotal - downloadReceived)
        userFunction(modbus.oscillogramReadFrame(number, downloadReceived, length), fail) { data ->
            if (data.isEmpty()) return@userFunction fail("Device returned no data at offset $downloadReceived")
            try {
                stream.write(data)
            } catch (e: Exception) {
                return@userFunction fail(e.message)
            }
            downloadReceived += data.size
            readOscillogram(number, output, stream, fail)
        }
    }

    /**
     * then runs on success and on error alike, so a failed close never blocks the download from
     * finishing.
     */
    private fun closeOscillogram(number: Int, then: () -> Unit) =
        userFunction(modbus.oscillogramCloseFrame(number), { then() }) { then() }

    private fun finishDownload(output: File, code: String?, message: String?) {
        val promise = downloadPromise ?: return
        downloadPromise = null
        // On error the partial file is deleted before the promise is rejected.
        if (code == null) return promise.resolve(output.path)
        output.delete()
        promise.reject(code, message)
    }

    /**
     * Values stay at their last state after a download ends, so a finished 1000-byte file reports
     * 1000 of 1000.
     */
    override fun getOscillogramDownloadProgress(promise: Promise) {
        promise.resolve(Arguments.createMap().apply {
            putInt("received", downloadReceived)
            putInt("total", downloadTotal)
        })
    }

    override fun cancelOscillogramDownload() {
        // Only sets a flag, which readOscillogram acts on after the chunk in flight; it is ignored
        // when no download is running.
        if (downloadPromise != null) downloadCancelled = true
    }

    private fun rejecter(promise: Promise, code: String): (String) -> Unit = { promise.reject(code, it) }

    private fun userFunction(frame: ByteArray, onError: (String) -> Unit, onPayload: (ByteArray) -> Unit) =
        request(frame, onError) { reply ->
            modbus.userFunctionPayload(reply)?.let(onPayload) ?: onError("Invalid user-function response")
        }

    /** Queues a request frame; its reply or error is handed on once the requests before it end. */
    private fun request(frame: ByteArray, onError: (String) -> Unit, onReply: (ByteArray) -> Unit) {
        // Without a bound RX characteristic, the call fails at once and nothing is queued.
        if (writeCharacteristic == null) return onError("Not connected")
        modbusQueue.addLast(frame to { reply, error ->
            when {
                reply == null -> onError(error ?: "Modbus request failed")
                (reply[1].toInt() and 0x80) != 0 -> onError("Modbus exception ${reply[2].toInt() and 0xff}")
                else -> onReply(reply)
            }
        })
        sendNextModbusRequest()
    }

    private fun sendNextModbusRequest() {
        if (modbusPending != null || modbusQueue.isEmpty()) return
        val (frame, handler) = modbusQueue.removeFirst()
        val gatt = bluetoothGatt
        val characteristic = writeCharacteristic
        // If the link is gone, only this request fails here; the rest stay queued until the next
        // request or failCurrentLink.
        if (gatt == null || characteristic == null) return handler(null, "Not connected")
        modbusPending = handler
        modbusResponse = ByteArray(0)
        modbusWriteFrame = frame
        modbusWriteOffset = 0
        // Posted before the first chunk, so the 3000 ms limit covers both sending the frame and
        // receiving the reply.
        mainHandler.postDelayed(modbusTimeout, MODBUS_TIMEOUT_MS)
        writeNextModbusChunk(gatt, characteristic)
    }

    fun writeNextModbusChunk(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val frame = modbusWriteFrame ?: return
        // Three bytes per ATT write are header, so an MTU of 23 gives 20-byte chunks and a 45-byte
        // frame goes out as 20, 20 and 5.
        val end = minOf(frame.size, modbusWriteOffset + negotiatedMtu - 3)
        val chunk = frame.copyOfRange(modbusWriteOffset, end)
        modbusWriteOffset = end
        val type = if (writeWithoutResponse) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, chunk, type) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.writeType = type
            @Suppress("DEPRECATION")
            characteristic.setValue(chunk) && gatt.writeCharacteristic(characteristic)
        }
        if (!written) return failModbus("Failed to write Modbus frame")
        // Writes without response are sent back to back here; with acknowledged writes only one
        // chunk is sent per call, and a later call continues from modbusWriteOffset.
        if (writeWithoutResponse && end < frame.size) writeNextModbusChunk(gatt, characteristic)
    }

    fun handleModbusBytes(bytes: ByteArray) {
        // Bytes that arrive when no request is pending, such as a reply after a timeout, are
        // dropped.
        if (modbusPending == null) return
        modbusResponse += bytes
        // A null result means too few bytes to tell yet, so accumulation continues; -1 marks a bad
        // CRC.
        val expected = modbus.expectedResponseLength(modbusResponse) ?: return
        when {
            expected == -1 -> failModbus("Modbus response CRC mismatch")
            // Bytes past the expected length are discarded.
            modbusResponse.size >= expected -> finishModbus(modbusResponse.copyOf(expected), null)
        }
    }

    fun failModbus(message: String) = finishModbus(null, message)

    private fun finishModbus(reply: ByteArray?, error: String?) {
        val handler = modbusPending ?: return
        // Clearing state before calling the handler lets a handler that queues another request, as
        // downloads do, send it at once; the sendNextModbusRequest call below then finds it
        // pending and returns.
        modbusPending = null
        modbusWriteFrame = null
        mainHandler.removeCallbacks(modbusTimeout)
        handler(reply, error)
        sendNextModbusRequest()
    }

    companion object {
        @JvmField val NUS_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        @JvmField val NUS_RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        @JvmField val NUS_TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        /**
         * 0x2902 is the standard Client Characteristic Configuration descriptor that turns
         * notifications on.
         */
        @JvmField val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val MODBUS_TIMEOUT_MS = 3000L
    }
}
