/*
 * Bridges a bonded INRICO B01 push-to-talk accessory to the app through three inputs: text events
 * read from an RFCOMM serial link, a bit mask arriving as BLE GATT notifications, and media key
 * events handed in by the caller. All three feed setPttState and the SOS edge check, which drive
 * the onPttChanged and onEmergency callbacks. ensureConnected is the entry point. It finds the
 * bonded device by name, starts the serial worker thread, and then connects GATT to a bonded
 * control device or runs a timed LE scan that falls back to the bonded device. Flags such as
 * sppConnecting, gattConnecting and bleScanActive keep repeated calls from opening duplicate
 * links. disconnect tears all of it down and resets audio routing; status text always goes through
 * publish, which drops repeats.
 */
package com.talvaren.securedutypro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

/**
 * Callbacks may run on the caller's thread, the SPP worker thread or the GATT callback thread, so
 * receivers must not assume the main thread. onPttChanged fires on edges, and onEmergency fires
 * once per SOS press.
 */
class InricoB01Manager(
    context: Context,
    private val onStatus: (String) -> Unit,
    private val onPttChanged: (Boolean) -> Unit = {},
    private val onEmergency: () -> Unit = {},
) {
    // Holding the application context keeps this long-lived manager from retaining whatever
    // shorter-lived context was passed in.
    private val appContext = context.applicationContext
    // Used only to publish the "paired" message once per device address; it is reset to null when
    // no B01 is bonded and on disconnect, so the message can appear again.
    private var pairedAddress: String? = null
    private var lastStatus = ""
    // A non-null gatt or a true gattConnecting blocks both new GATT connections and new LE scans.
    private var gatt: BluetoothGatt? = null
    private var gattConnecting = false
    private var bleScanActive = false
    // The broadly matched bonded device, which the scan timeout tries over LE when no control
    // device was advertised.
    private var bleFallbackDevice: BluetoothDevice? = null
    private var notifyingCharacteristic: BluetoothGattCharacteristic? = null
    // Shared by the SPP, BLE and key paths; sosPressed lets each path detect the SOS rising edge
    // so onEmergency is not repeated while the button is held.
    private var pttPressed = false
    private var sosPressed = false
    // Posts to the main looper, so the scan timeout always runs on the main thread.
    private val bleScanHandler = Handler(Looper.getMainLooper())
    // Volatile because the SPP worker thread writes these while ensureSppConnection and disconnect
    // read them from the caller's thread.
    @Volatile private var sppSocket: BluetoothSocket? = null
    @Volatile private var sppThread: Thread? = null
    @Volatile private var sppConnecting = false
    // Holds ASCII received over SPP across reads, because one event may be split between chunks;
    // it is only touched while holding its own monitor.
    private val sppBuffer = StringBuilder()
    // The timeout stops the scan with connectFallback set, so the bonded device is still tried
    // when no control name was seen.
    private val bleScanStopRunnable = Runnable { stopBleControlScan(connectFallback = true) }
    // The advertised name is preferred, and the device name is used when it is blank. The first
    // result that passes isB01ControlName ends the scan; any later result is ignored by
    // ensureBleControlConnection while gatt is set.
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val recordName = result.scanRecord?.deviceName.orEmpty()
            val name = recordName.ifBlank { safeName(result.device) }
            if (!isB01ControlName(name)) return

            // Stopping without fallback also removes the pending timeout, so the fallback device
            // is not connected as well.
            stopBleControlScan()
            publish("INRICO B01 PTT control found")
            ensureBleControlConnection(result.device)
        }

        // Clearing the flag lets a later ensureConnected scan again. The timeout stays posted, so
        // after 8 s it still tries the fallback device.
        override fun onScanFailed(errorCode: Int) {
            bleScanActive = false
            publish("INRICO B01 PTT scan unavailable")
        }
    }
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Only a successful connect starts discovery; its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gattConnecting = false
                publish("INRICO B01 PTT control connected")
                try {
                    if (hasBluetoothPermission()) gatt.discoverServices()
                } catch (_: Exception) {
                    publish("INRICO B01 PTT service discovery failed")
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // All BLE input state is reset. onPttChanged(false) is called directly rather than
                // through setPttState, so it fires on every disconnect even if PTT was not held.
                gattConnecting = false
                notifyingCharacteristic = null
                pttPressed = false
                sosPressed = false
                onPttChanged(false)
                try {
                    gatt.close()
                } catch (_: Exception) {
                    // Best effort.
                }
                // The identity check keeps a late callback from an older connection from clearing
                // a newer gatt that was opened after disconnect().
                if (this@InricoB01Manager.gatt === gatt) this@InricoB01Manager.gatt = null
                publish("INRICO B01 PTT control disconnected")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                publish("INRICO B01 PTT service discovery failed")
                return
            }

            val characteristic = findControlCharacteristic(gatt)
            if (characteristic == null) {
                publish("INRICO B01 PTT characteristic not found")
                return
            }

            try {
                if (!hasBluetoothPermission()) return
                // This only enables delivery on the phone side; the descriptor write that follows
                // asks the accessory to start sending.
                if (!gatt.setCharacteristicNotification(characteristic, true)) {
                    publish("INRICO B01 PTT notification enable failed")
                    return
                }
                val descriptor = characteristic.getDescriptor(CCCD_UUID)
                if (descriptor == null) {
                    publish("INRICO B01 PTT descriptor not found")
                    return
                }
                notifyingCharacteristic = characteristic
                // On Android 13 and later the value is passed to writeDescriptor; older releases
                // set it on the descriptor first and then write it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(descriptor)
                }
                publish("INRICO B01 PTT ready")
            } catch (_: Exception) {
                publish("INRICO B01 PTT notification setup failed")
            }
        }

        // Android calls this form before Android 13 and the value form from 13 on; both end in
        // handleBleNotification.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            @Suppress("DEPRECATION")
            handleBleNotification(characteristic.value)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            handleBleNotification(value)
        }
    }

    // Safe to call repeatedly: each step returns early or is skipped when its link already exists
    // or is being set up. Order: permission, adapter, bonded device, SPP thread, then the BLE
    // control link.
    fun ensureConnected() {
        if (!hasBluetoothPermission()) {
            publish("INRICO permission required")
            return
        }

        val adapter = bluetoothAdapter()
        if (adapter == null) {
            publish("Bluetooth unavailable")
            return
        }
        if (!adapter.isEnabled) {
            publish("Bluetooth is off")
            return
        }

        // Matches broad name markers, so any bonded name containing, for example, "KST" counts as
        // the B01.
        val bonded = findBondedB01(adapter)
        if (bonded == null) {
            pairedAddress = null
            publish("INRICO B01 not paired")
            return
        }

        val address = safeAddress(bonded)
        if (pairedAddress != address) {
            pairedAddress = address
            publish("INRICO B01 paired — Bluetooth audio ready")
        }

        // Remembered so that the scan timeout can connect to it over LE.
        bleFallbackDevice = bonded
        // Returns at once; the connection itself runs on the SPP worker thread.
        ensureSppConnection(bonded)

        // Uses the stricter control-name test; when no bonded device passes it, an LE scan looks
        // for an advertising one.
        val bleControl = findBondedB01Control(adapter)
        if (bleControl != null) {
            ensureBleControlConnection(bleControl)
        } else {
            startBleControlScan()
        }
    }

    fun disconnect() {
        pairedAddress = null
        // pttPressed is cleared before onPttChanged(false) is called directly, so a later
        // setPttState(false) from the SPP thread stays silent.
        pttPressed = false
        sosPressed = false
        onPttChanged(false)
        // Clearing sppConnecting together with sppThread below lets an ensureConnected that
        // follows right away start a fresh worker thread.
        sppConnecting = false
        try {
            // The interrupt flag is checked before each connect and in the read loop. Closing the
            // socket below makes a blocked connect or read throw, so the worker thread exits.
            sppThread?.interrupt()
        } catch (_: Exception) {
            // Best effort.
        }
        sppThread = null
        try {
            sppSocket?.close()
        } catch (_: Exception) {
            // Best effort.
        }
        sppSocket = null
        // Taken under the lock so that it cannot interleave with a parse running on the worker
        // thread.
        synchronized(sppBuffer) { sppBuffer.clear() }
        try {
            if (hasBluetoothPermission()) gatt?.disconnect()
        } catch (_: Exception) {
            // Best effort.
        }
        try {
            gatt?.close()
        } catch (_: Exception) {
            // Best effort.
        }
        gatt = null
        gattConnecting = false
        notifyingCharacteristic = null
        // No fallback here, and bleFallbackDevice is cleared right after, so teardown never starts
        // a new GATT connection.
        stopBleControlScan()
        bleFallbackDevice = null
        publish("INRICO B01 disconnected")
        restoreAudioRoute()
    }

    // Queries the bonded device list on each call, so every key event passed to the methods below
    // does this lookup.
    fun isPaired(): Boolean {
        if (!hasBluetoothPermission()) return false
        val adapter = bluetoothAdapter() ?: return false
        return findBondedB01(adapter) != null
    }

    fun isLikelyB01PttKey(keyCode: Int): Boolean =
        keyCode in PTT_KEY_CODES && isPaired()

    // Returns true and so consumes every listed key while paired, including repeats and actions
    // that change nothing. For example, HEADSETHOOK down with repeatCount 0 presses, its repeats
    // are ignored and up releases; FAST_FORWARD up is consumed without any change.
    fun handleMediaKeyEvent(event: KeyEvent): Boolean {
        if (!isPaired() || event.keyCode !in PTT_KEY_CODES) return false

        when (event.keyCode) {
            // Rewind releases and fast-forward presses; other keys follow down/up.
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    setPttState(false)
                }
            }

            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    setPttState(true)
                }
            }

            else -> {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        if (event.repeatCount == 0) setPttState(true)
                    }
                    KeyEvent.ACTION_UP -> {
                        setPttState(false)
                    }
                }
            }
        }
        return true
    }

    // The mode is set to MODE_IN_COMMUNICATION before any device is chosen and stays so even when
    // false is returned; restoreAudioRoute sets it back to MODE_NORMAL.
    fun routeCommunicationAudio(): Boolean {
        if (!hasBluetoothPermission()) return false
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                // An SCO device whose product name matches a B01 marker wins. Any SCO device is
                // accepted only while a B01 is bonded, and with neither the result is false.
                val target = devices.firstOrNull { audioDeviceMatchesB01(it) }
                    ?: if (isPaired()) devices.firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    } else null

                target != null && audioManager.setCommunicationDevice(target)
            } else {
                @Suppress("DEPRECATION")
                audioManager.startBluetoothSco()
                @Suppress("DEPRECATION")
                audioManager.isBluetoothScoOn = true
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    // Uses the same device choice as routeCommunicationAudio but changes no routing; before
    // Android 12 it reports only whether SCO is on.
    fun isB01AudioRouteAvailable(): Boolean {
        if (!hasBluetoothPermission()) return false
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                devices.any { audioDeviceMatchesB01(it) } ||
                    (isPaired() && audioManager.availableCommunicationDevices.any {
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    })
            } else {
                @Suppress("DEPRECATION")
                audioManager.isBluetoothScoOn
            }
        } catch (_: Exception) {
            false
        }
    }

    // The scan has no filter, so name matching happens in scanCallback. Permission, an active scan
    // or an existing or pending GATT link each block a new scan.
    private fun startBleControlScan() {
        if (!hasBluetoothScanPermission() || bleScanActive || gatt != null || gattConnecting) return
        val adapter = bluetoothAdapter() ?: return
        val scanner = adapter.bluetoothLeScanner ?: return
        try {
            bleScanActive = true
            scanner.startScan(scanCallback)
            publish("Searching for INRICO B01 PTT control")
            // Removing before posting keeps at most one timeout pending.
            bleScanHandler.removeCallbacks(bleScanStopRunnable)
            bleScanHandler.postDelayed(bleScanStopRunnable, PTT_SCAN_TIMEOUT_MS)
        } catch (_: Exception) {
            // startScan threw before the timeout was posted, so only the flag needs resetting.
            bleScanActive = false
        }
    }

    // The timeout is always cancelled, and stopScan is called only while a scan is marked active.
    // The fallback connect needs connectFallback set and no GATT link open or pending.
    private fun stopBleControlScan(connectFallback: Boolean = false) {
        bleScanHandler.removeCallbacks(bleScanStopRunnable)
        if (bleScanActive) {
            try {
                if (hasBluetoothScanPermission()) {
                    bluetoothAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
                }
            } catch (_: Exception) {
                // Best effort.
            }
        }
        bleScanActive = false
        if (connectFallback && gatt == null && !gattConnecting && hasBluetoothPermission()) {
            bleFallbackDevice?.let { ensureBleControlConnection(it) }
        }
    }

    private fun ensureBleControlConnection(device: BluetoothDevice) {
        if (!hasBluetoothPermission() || gatt != null || gattConnecting) return
        try {
            // Set before connectGatt so that no second connection starts while this one is
            // pending; onConnectionStateChange clears it.
            gattConnecting = true
            gatt = device.connectGatt(
                appContext,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE,
            )
        } catch (_: Exception) {
            gattConnecting = false
            gatt = null
            publish("INRICO B01 PTT control unavailable")
        }
    }

    // Only one worker runs at a time: a connected socket or a pending attempt makes this return.
    // The worker tries a secure RFCOMM socket, then an insecure one, and then reads events until
    // the link ends.
    private fun ensureSppConnection(device: BluetoothDevice) {
        if (!hasBluetoothPermission() || sppSocket?.isConnected == true || sppConnecting) return
        sppConnecting = true
        val thread = Thread({
            var socket: BluetoothSocket? = null
            try {
                try {
                    // Android discovery slows RFCOMM connection setup, so it is cancelled first.
                    bluetoothAdapter()?.cancelDiscovery()
                } catch (_: Exception) {
                    // Best effort.
                }
                // When socket creation throws, socket stays null, connect is skipped and the check
                // below reports the link as unavailable.
                socket = try {
                    device.createRfcommSocketToServiceRecord(SPP_UUID)
                } catch (_: Exception) {
                    null
                }
                var connected = false
                try {
                    // Stored before connecting, so that disconnect() can close it and so abort a
                    // connect() still waiting for the B01. A disconnect() that came earlier has set
                    // the interrupt flag, and no connect starts.
                    sppSocket = socket
                    if (!Thread.currentThread().isInterrupted) socket?.connect()
                    connected = socket?.isConnected == true
                } catch (_: Exception) {
                    // After a failed secure attempt the socket is closed before the insecure
                    // retry.
                    try {
                        socket?.close()
                    } catch (_: Exception) {
                        // Best effort cleanup before trying an insecure fallback.
                    }
                    socket = try {
                        device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                    } catch (_: Exception) {
                        null
                    }
                    try {
                        sppSocket = socket
                        if (!Thread.currentThread().isInterrupted) socket?.connect()
                        connected = socket?.isConnected == true
                    } catch (_: Exception) {
                        connected = false
                    }
                }
                // An interrupt from disconnect() leads to the quiet InterruptedException path, so
                // no "unavailable" status is published.
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                if (socket == null || !connected) throw IOException("SPP socket did not connect")
                publish("INRICO B01 button control connected")
                // Blocks until the stream ends, the thread is interrupted, or the socket closes or
                // throws.
                readSppEvents(socket)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that was cleared when the exception was caught; the
                // thread then finishes through the finally block.
                Thread.currentThread().interrupt()
            } catch (_: Exception) {
                publish("INRICO B01 SPP button control unavailable")
            } finally {
                try {
                    socket?.close()
                } catch (_: Exception) {
                    // Best effort.
                }
                // The identity check keeps a newer connection's socket in place.
                if (sppSocket === socket) sppSocket = null
                // After disconnect() a later connection may own these; they are left to it.
                if (sppThread === Thread.currentThread()) {
                    sppConnecting = false
                    sppThread = null
                }
                // Every exit from the SPP thread releases PTT, so a dropped or failed link never
                // leaves PTT held. After disconnect() this is a no-op because pttPressed is
                // already false.
                setPttState(false)
                // SOS is cleared without calling onEmergency or publishing.
                sosPressed = false
            }
        }, "InricoB01-SPP")
        thread.isDaemon = true
        // Assigned before start so that the thread's own identity check in finally is sure to see
        // itself.
        sppThread = thread
        thread.start()
    }

    // Reads up to 256 bytes at a time and appends them as ASCII. Each chunk is parsed at once
    // under the buffer lock. Once the buffer passes 1024 characters, only its last 32 are kept,
    // which is enough to hold a split event such as "+PTTS=P".
    private fun readSppEvents(socket: BluetoothSocket) {
        val input = socket.inputStream
        val buffer = ByteArray(256)
        while (!Thread.currentThread().isInterrupted && socket.isConnected) {
            val count = input.read(buffer)
            // A negative count means end of stream; the loop ends and the finally block releases
            // PTT.
            if (count < 0) break
            val chunk = String(buffer, 0, count, StandardCharsets.US_ASCII)
            synchronized(sppBuffer) {
                sppBuffer.append(chunk)
                parseSppEventsLocked()
                if (sppBuffer.length > 1024) {
                    val tail = sppBuffer.takeLast(32)
                    sppBuffer.clear()
                    sppBuffer.append(tail)
                }
            }
        }
    }

    // The caller must hold the sppBuffer lock. Every complete event is applied in order, and text
    // up to the end of the last match is deleted, so a partial event stays for the next read. For
    // example, "+PTTS=P\r\n+PTT" presses PTT and leaves "\r\n+PTT"; a following "E=P" then
    // completes "+PTTE=P".
    private fun parseSppEventsLocked() {
        val text = sppBuffer.toString()
        val matcher = SPP_EVENT_PATTERN.matcher(text)
        var lastEnd = 0
        while (matcher.find()) {
            val eventType = matcher.group(1)?.uppercase(Locale.ROOT)
            val state = matcher.group(2)?.uppercase(Locale.ROOT)
            when (eventType) {
                "PTTS" -> setPttState(state == "P")
                "PTTE" -> {
                    val pressed = state == "P"
                    // Only the press edge calls onEmergency; held repeats are ignored until an R
                    // arrives.
                    if (pressed && !sosPressed) {
                        sosPressed = true
                        publish("INRICO B01 SOS pressed")
                        onEmergency()
                    } else if (!pressed) {
                        sosPressed = false
                    }
                }
            }
            lastEnd = matcher.end()
        }
        if (lastEnd > 0) sppBuffer.delete(0, lastEnd)
    }

    @Suppress("DEPRECATION")
    private fun findControlCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        // The known service and characteristic are tried first. Otherwise the first
        // characteristic, across all services in discovery order, that supports notify or indicate
        // is used.
        gatt.getService(B01_SERVICE_UUID)
            ?.getCharacteristic(B01_CHARACTERISTIC_UUID)
            ?.let { return it }

        val allCharacteristics = gatt.services.flatMap { it.characteristics }
        return allCharacteristics.firstOrNull { characteristic ->
            characteristic.properties and
                (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                    BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        }
    }

    // Empty or null payloads are ignored. PTT counts as held when either bit of B01_PTT_MASK
    // (0x05) is set, and SOS when bit 0x02 is set. For example, a mask of 3 holds both.
    private fun handleBleNotification(value: ByteArray?) {
        if (value == null || value.isEmpty()) return
        val mask = decodeMask(value)
        val pttHeld = (mask and B01_PTT_MASK) != 0
        val emergencyHeld = (mask and B01_SOS_MASK) != 0

        // Sent on every notification; setPttState drops repeats of the current state.
        setPttState(pttHeld)
        if (emergencyHeld && !sosPressed) {
            publish("INRICO B01 SOS pressed")
            onEmergency()
        }
        // Follows every notification, so a notification without the SOS bit arms the next press.
        sosPressed = emergencyHeld
    }

    // onPttChanged fires only on a change, so repeated notifications or SPP events with the same
    // state are dropped. Synchronized, as the GATT binder thread, the SPP thread and the main
    // thread all call it.
    @Synchronized
    private fun setPttState(pressed: Boolean) {
        if (pressed == pttPressed) return
        pttPressed = pressed
        onPttChanged(pressed)
        publish(if (pressed) "INRICO B01 PTT pressed" else "INRICO B01 PTT released")
    }

    // Trimmed ASCII of one or two hex digits is parsed as hex; any other payload uses its first
    // byte with the top bit cleared. For example, "05\r\n" trims to "05", giving 5, and a single
    // raw byte 0x85 gives 0x05.
    private fun decodeMask(value: ByteArray): Int {
        val ascii = String(value, StandardCharsets.US_ASCII).trim()
        val looksHex = ascii.isNotEmpty() && ascii.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        return if (looksHex && ascii.length <= 2) ascii.toIntOrNull(16) ?: (value[0].toInt() and 0x7f)
        else value[0].toInt() and 0x7f
    }

    // Only SCO devices qualify, and their product name must contain a B01 marker, ignoring case.
    private fun audioDeviceMatchesB01(device: AudioDeviceInfo): Boolean {
        if (device.type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return false
        val productName = device.productName?.toString().orEmpty()
        return B01_NAME_MARKERS.any { productName.contains(it, ignoreCase = true) }
    }

    // Undoes routeCommunicationAudio: it clears the communication device on Android 12 and later
    // or stops SCO before that, then sets the mode back to MODE_NORMAL.
    private fun restoreAudioRoute() {
        try {
            val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audioManager.stopBluetoothSco()
                @Suppress("DEPRECATION")
                audioManager.isBluetoothScoOn = false
            }
            audioManager.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {
            // Best effort.
        }
    }

    // Returns null on hardware without Bluetooth; every caller handles that case.
    private fun bluetoothAdapter(): BluetoothAdapter? {
        val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return manager.adapter
    }

    // Returns the first bonded device, in the adapter's order, whose name contains any marker,
    // ignoring case. Any exception, such as a permission error, gives null.
    private fun findBondedB01(adapter: BluetoothAdapter): BluetoothDevice? =
        try {
            adapter.bondedDevices.firstOrNull { device ->
                val name = safeName(device)
                B01_NAME_MARKERS.any { name.contains(it, ignoreCase = true) }
            }
        } catch (_: Exception) {
            null
        }

    private fun findBondedB01Control(adapter: BluetoothAdapter): BluetoothDevice? =
        try {
            adapter.bondedDevices.firstOrNull { device ->
                isB01ControlName(safeName(device))
            }
        } catch (_: Exception) {
            null
        }

    // Hyphens, underscores and spaces are removed and the name is upper-cased before matching. For
    // example, "Inrico-BLE" becomes "INRICOBLE" and matches, while a plain "B01" does not.
    private fun isB01ControlName(name: String): Boolean {
        val normalized = name.uppercase(Locale.ROOT).replace("-", "").replace("_", "").replace(" ", "")
        return normalized.contains("B01BLE") ||
            normalized.contains("B01PTT") ||
            normalized.contains("INRICOBLE") ||
            normalized.contains("ANYSECUBLE")
    }

    private fun safeName(device: BluetoothDevice): String =
        try {
            device.name.orEmpty()
        } catch (_: Exception) {
            ""
        }

    private fun safeAddress(device: BluetoothDevice): String =
        try {
            device.address.orEmpty()
        } catch (_: Exception) {
            ""
        }

    // BLUETOOTH_CONNECT is a runtime permission only from Android 12, so earlier releases always
    // pass this check.
    private fun hasBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) == PackageManager.PERMISSION_GRANTED

    // Android 12 and later need BLUETOOTH_SCAN; earlier releases accept either fine or coarse
    // location.
    private fun hasBluetoothScanPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.BLUETOOTH_SCAN,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
        }

    // Drops a status equal to the previous one, so repeated calls such as ensureConnected don't
    // flood onStatus.
    private fun publish(status: String) {
        if (status == lastStatus) return
        lastStatus = status
        onStatus(status)
    }

    companion object {
        private val B01_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val B01_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val PTT_SCAN_TIMEOUT_MS = 8_000L
        private const val B01_SOS_MASK = 0x02
        private const val B01_PTT_MASK = 0x05

        private val B01_NAME_MARKERS = listOf(
            "B01",
            "B01_BLE",
            "B01PTT",
            "INRICO",
            "ANYSECU",
            "KST",
        )
        /**
         * Internal so that other code in the module can check these key codes.
         */
        internal val PTT_KEY_CODES = setOf(
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_BUTTON_1,
            KeyEvent.KEYCODE_BUTTON_2,
            KeyEvent.KEYCODE_BUTTON_3,
            KeyEvent.KEYCODE_BUTTON_4,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_REWIND,
        )
        /**
         * Group 1 is the event type and group 2 the P or R state, matched case-insensitively; the
         * parser upper-cases both before comparing.
         */
        private val SPP_EVENT_PATTERN = Pattern.compile(
            """\+(PTTS|PTTE)=([PR])""",
            Pattern.CASE_INSENSITIVE,
        )
    }
}
