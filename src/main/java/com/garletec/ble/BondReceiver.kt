/*
 * Watches Bluetooth bond-state broadcasts while a connect is pending. Only the device at the
 * module's pending address counts. A pairing attempt that falls back to no bond triggers the
 * module's retry. The connectSawBonding flag set here keeps a BONDING state seen earlier, so a
 * later BOND_NONE still counts as a dropped pairing.
 */
package com.garletec.ble

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

internal class BondReceiver(
    private val module: NativeBleModule
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return

        // API 33 and later use the typed lookup; older releases use the deprecated one. A missing
        // device ends handling.
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        } ?: return

        // Both addresses are uppercased, so a difference in letter case never hides the target
        // device.
        val address = device.address?.uppercase() ?: return
        if (module.connectPromise == null) return
        // Ignore bond changes of devices other than the one being connected.
        if (address != module.pendingConnectAddress?.uppercase()) return

        val currentState = intent.getIntExtra(
            BluetoothDevice.EXTRA_BOND_STATE,
            BluetoothDevice.ERROR
        )
        val previousState = intent.getIntExtra(
            BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
            BluetoothDevice.ERROR
        )

        // BOND_BONDED and other states change nothing here.
        when (currentState) {
            BluetoothDevice.BOND_BONDING -> {
                module.connectSawBonding = true
            }
            BluetoothDevice.BOND_NONE -> {
                if (module.connectSawBonding || previousState == BluetoothDevice.BOND_BONDING) {
                    Log.w("NativeBle", "Bluetooth pairing dropped for $address")
                    // The retry runs later on mainHandler's looper, not inside onReceive.
                    module.mainHandler.post {
                        module.retryAfterBondDrop()
                    }
                }
            }
        }
    }
}
