/*
 * Connects over Bluetooth LE to a bonded device whose name starts with "PTT-Z" and turns its
 * characteristic notifications into press and release events. ensureConnected picks the device and
 * opens a GATT connection. The callback then marks the manager connected and starts service
 * discovery, and onServicesDiscovered subscribes to one characteristic. Each notification then
 * goes through handleNotification, which reports changes through onPttChanged. The connected,
 * connecting and held flags are shared by the public methods and the GATT callback, and every step
 * reports progress text through onStatus.
 */
package com.talvaren.securedutypro

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * onPttChanged gets true on press and false on release, on disconnect() and on any link loss;
 * onStatus only gets readable progress text.
 */
class PrymeBleManager(
    private val context: Context,
    private val onPttChanged: (Boolean) -> Unit,
    private val onStatus: (String) -> Unit
) {
    /**
     * The open connection. disconnect() clears it, and so does the disconnect callback, but only
     * while it still refers to the same connection.
     */
    private var gatt: BluetoothGatt? = null
    private var currentDevice: BluetoothDevice? = null
    private var connected = false
    /**
     * Set before connectGatt is called so the guard in ensureConnected blocks a second connection
     * until the callback reports a state.
     */
    private var connecting = false
    /**
     * The last reported PTT state, kept so that onPttChanged fires only when the state flips.
     */
    private var held = false

    val isConnected: Boolean get() = connected

    @SuppressLint("MissingPermission")
    fun ensureConnected() {
        // Every failed precondition below reports a status and returns without touching the flags,
        // so a later call simply tries again.
        if (connected || connecting) return
        if (!hasBluetoothPermission()) {
            onStatus("PRYME permission required")
            return
        }

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter
        if (adapter == null) {
            onStatus("Bluetooth unavailable")
            return
        }
        if (!adapter.isEnabled) {
            onStatus("Bluetooth is off")
            return
        }

        val device = findBondedPryme(adapter)
        if (device == null) {
            onStatus("PRYME not found — pair PTT-Z in Android first")
            return
        }

        currentDevice = device
        connecting = true
        onStatus("Connecting PRYME ${safeName(device)}")
        try {
            // autoConnect is false, so this makes one direct attempt, and TRANSPORT_LE forces an
            // LE link even for a dual-mode device.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            // Resetting the flags lets the next ensureConnected call retry instead of being
            // blocked forever by connecting.
            connecting = false
            connected = false
            onStatus("PRYME connect failed")
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // Release is always reported, even when nothing was held, so listeners never stay keyed
        // after a manual disconnect.
        held = false
        onPttChanged(false)
        connecting = false
        connected = false
        try {
            if (hasBluetoothPermission()) gatt?.disconnect()
        } catch (_: Exception) {}
        // close() sits in its own try so it still runs when disconnect() throws or is skipped for
        // lack of permission.
        try {
            gatt?.close()
        } catch (_: Exception) {}
        gatt = null
        currentDevice = null
        onStatus("PRYME disconnected")
    }

    @SuppressLint("MissingPermission")
    private fun findBondedPryme(adapter: BluetoothAdapter): BluetoothDevice? {
        return try {
            // Only devices already bonded in Android are searched, and the first name match wins.
            // For example, "ptt-z 01" upper-cases to "PTT-Z 01" and matches.
            adapter.bondedDevices.firstOrNull { device ->
                val name = safeName(device).uppercase()
                name.startsWith("PTT-Z")
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun safeName(device: BluetoothDevice): String {
        return try {
            // The "PTT-Z" fallback means a bonded device with no readable name also passes the
            // prefix test in findBondedPryme.
            device.name ?: "PTT-Z"
        } catch (_: Exception) {
            "PTT-Z"
        }
    }

    private fun hasBluetoothPermission(): Boolean {
        // Below Android 12 (API S) there is no runtime BLUETOOTH_CONNECT permission, so the check
        // counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    private val callback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Connecting and disconnecting states fall through and are ignored.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    connecting = false
                    connected = true
                    onStatus("PRYME connected — discovering PTT service")
                    try {
                        if (hasBluetoothPermission()) gatt.discoverServices()
                    } catch (e: Exception) {
                        connected = false
                        onStatus("PRYME service discovery failed")
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    connecting = false
                    connected = false
                    held = false
                    onPttChanged(false)
                    onStatus("PRYME disconnected — reconnecting")
                    try { gatt.close() } catch (_: Exception) {}
                    // The comparison keeps a newer connection, opened by a later ensureConnected
                    // call, from being dropped by a stale callback.
                    if (this@PrymeBleManager.gatt == gatt) this@PrymeBleManager.gatt = null
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // On failure the link stays open and connected stays true, so ensureConnected will not
            // retry until a disconnect happens.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onStatus("PRYME service discovery failed")
                return
            }
            val characteristic = gatt.getService(PRYME_SERVICE_UUID)?.getCharacteristic(PRYME_CHARACTERISTIC_UUID)
            if (characteristic == null) {
                onStatus("PRYME PTT characteristic not found")
                return
            }
            try {
                if (!hasBluetoothPermission()) return
                // This only enables local delivery; the peripheral starts sending only after the
                // descriptor write below.
                val enabled = gatt.setCharacteristicNotification(characteristic, true)
                if (!enabled) {
                    onStatus("PRYME notification enable failed")
                    return
                }
                val cccd = characteristic.getDescriptor(CCCD_UUID)
                if (cccd != null) {
                    // API 33 and later take the value in the call. Older versions need it set on
                    // the descriptor first, then written.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    } else {
                        @Suppress("DEPRECATION")
                        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION")
                        gatt.writeDescriptor(cccd)
                    }
                }
                // Reported as soon as the write is issued, or even when no descriptor exists.
                onStatus("PRYME PTT ready")
            } catch (e: Exception) {
                onStatus("PRYME notification setup failed")
            }
        }

        // Older platforms call this overload and newer ones call the one taking value; both feed
        // the same handler.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            handleNotification(characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handleNotification(value)
        }
    }

    /**
     * Only bit 0 of the first byte counts. For example, 0x03 & 0x01 = 1 means pressed and 0x02 &
     * 0x01 = 0 means released. A repeat of the same state, or an empty or null value, is ignored.
     */
    private fun handleNotification(value: ByteArray?) {
        if (value == null || value.isEmpty()) return
        // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes 255.
        val first = value[0].toInt() and 0xFF
        val nowHeld = (first and PRYME_PTT_MASK) != 0
        if (nowHeld != held) {
            held = nowHeld
            onPttChanged(nowHeld)
            onStatus(if (nowHeld) "PRYME PTT pressed" else "PRYME PTT released")
        }
    }

    companion object {
        private const val PRYME_PTT_MASK = 0x01
        private val PRYME_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val PRYME_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
