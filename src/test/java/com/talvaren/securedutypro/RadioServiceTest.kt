/*
 * Tests RadioForegroundService against the stub with real time passing. Each test starts the
 * service with a token and channel 1 and lets it poll from its own threads. It then waits on the
 * stub's request counts, spoken text, tones, media players, notifications or uploads. Bluetooth
 * push-to-talk accessories are driven by bonding a named device, then feeding GATT notifications
 * or serial lines through Robolectric's Bluetooth shadows. MicShadow gives every take known bytes
 * to compare with the uploaded audio. The controller is kept so that the service is always
 * destroyed after the test.
 */
package com.talvaren.securedutypro

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Semaphore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource
import org.robolectric.android.controller.ServiceController
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicShadow::class])
class RadioServiceTest : StubTestBase() {
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    private var controller: ServiceController<RadioForegroundService>? = null

    @After fun destroyService() {
        // Destroys the service after every test, even a failed one, unless the test already did so
        // and cleared the controller.
        controller?.destroy()
    }

    private fun startService(): RadioForegroundService {
        val intent = Intent(app, RadioForegroundService::class.java).setAction(RadioForegroundService.ACTION_CONFIGURE)
            .putExtra(RadioForegroundService.EXTRA_TOKEN, signInToken()).putExtra(RadioForegroundService.EXTRA_CHANNEL_ID, 1)
        // create followed by startCommand delivers the configure intent as the service's first
        // start.
        val service = Robolectric.buildService(RadioForegroundService::class.java, intent).also { controller = it }.create().startCommand(0, 1).get()
        // The speech engine reports that it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return service
    }

    /** Runs the main looper while the service polls the stub from its own threads. */
    private fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The deadline is in nanoseconds; for example, the default of 15 000 ms adds 15 000 000
        // 000 ns.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "Condition not met in $timeoutMs ms" }
            // Each round runs 20 ms of main-looper work for callbacks posted there, then sleeps 20
            // ms so the service's own threads also make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * Read under the stub's lock because polls from other threads update the counts. A path never
     * requested counts as 0.
     */
    private fun polls(path: String) = synchronized(stub) { stub.requests[path] ?: 0 }

    private fun waitForPolls(path: String, count: Int = 1) {
        // Counts relative to now, so this waits for count new requests rather than a total. With 3
        // polls so far and count 2, it waits for 5.
        val target = polls(path) + count
        waitUntil { polls(path) >= target }
    }

    /**
     * Empty when no speech engine has been created yet.
     */
    private fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    private fun bond(name: String): BluetoothDevice {
        shadowOf(adapter).setEnabled(true)
        // The last address byte is the name's length, so names of different lengths get different
        // addresses. For example, PTT-Z 0042 has length 10 and ends in 0A.
        val device = adapter.getRemoteDevice("00:11:22:33:44:${"%02X".format(name.length)}")
        shadowOf(device).setName(name)
        // Replaces the bonded set, so only this device is bonded.
        shadowOf(adapter).setBondedDevices(setOf(device))
        return device
    }

    /** Waits for the service to connect to [device] over BLE, then sends it one notification. */
    private fun notify(device: BluetoothDevice, vararg value: Byte) {
        // The service may take a while to open GATT, so this waits until it has and then uses the
        // newest connection.
        waitUntil { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt: BluetoothGatt = shadowOf(device).bluetoothGatts.last()
        // Only this characteristic's UUID and the given value reach the service's callback.
        val characteristic = BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), 0, 0)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
    }

    private fun sppSend(device: BluetoothDevice, line: String) {
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // Bytes written to the feeder arrive on the socket's input stream for the service to read.
        shadowOf(socket).inputStreamFeeder.apply { write(line.toByteArray()); flush() }
    }

    private fun awaitUpload(count: Int = 1) {
        // Counts only takes from sender 101, the signed-in guard, so other transmissions in the
        // stub are not counted.
        waitUntil { synchronized(stub) { stub.transmissions.count { it.opt("sender_id") == 101 } } >= count }
        val tx = synchronized(stub) { stub.transmissions.last() }
        assertEquals(1, tx.getInt("channel_id"))
        // The uploaded audio must equal the bytes MicShadow wrote when recording started.
        assertArrayEquals(MicShadow.BYTES, stub.audio[tx.getInt("id")])
    }

    @Test fun playsOthersTransmissionsAndSkipsTheGuardsOwn() {
        val played = mutableListOf<ShadowMediaPlayer>()
        // Every player reports a 500 ms duration, and the create listener collects each player the
        // service makes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> played.add(shadow) }
        // Sent before the service starts, so it is history that must not be played.
        stub.transmit(1, "G-20", byteArrayOf(9))
        startService()
        // Two history polls ensure the service has taken in the existing take before new ones
        // arrive.
        waitForPolls("/api/ptt/history", 2)
        val own = stub.transmit(1, "G-12", byteArrayOf(1), senderId = 101)
        val other = stub.transmit(1, "G-20", byteArrayOf(2, 3))
        waitUntil { played.any { it.state == ShadowMediaPlayer.State.STARTED } }
        // Only the other guard's take is played, from a cache file named after its id.
        assertEquals(DataSource.toDataSource(File(app.cacheDir, "bg_ptt_$other.m4a").absolutePath), played.single().dataSource)
        waitForPolls("/api/ptt/history", 2)
        // Only that take's audio was downloaded; the guard's own take was skipped without a
        // request.
        assertEquals(listOf("/api/ptt/audio/$other"), stub.requests.keys.filter { it.startsWith("/api/ptt/audio/") })
        // The own take has the lower id, so it was skipped for being the guard's, not for arriving
        // later.
        assertTrue(own < other)
    }

    @Test fun aRiseInUnreadMessagesPlaysTheTone() {
        startService()
        // One tone is expected at start-up. Two further unread polls without a new message must
        // not add a second.
        waitUntil { ShadowToneGenerator.getPlayedTones().size == 1 }
        waitForPolls("/api/mdt/messages/unread", 2)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        stub.messageFromDispatch("jdoe", "Call the office.")
        waitUntil { ShadowToneGenerator.getPlayedTones().size == 2 }
    }

    @Test fun speaksAnEmergencyHoldAndItsRelease() {
        startService()
        stub.holdChannel(1, true)
        // spoken() is read on every round because the speech comes from the service's own polling.
        waitUntil { "Channel held for emergency traffic." in spoken() }
        stub.holdChannel(1, false)
        waitUntil { "Emergency traffic hold released. Resume normal radio traffic." in spoken() }
    }

    @Test fun speaksANewCallAndItsClearingOnceEach() {
        startService()
        waitForPolls("/api/guard/bootstrap", 2)
        val callId = stub.dispatchCall("jdoe", "C-3001", "Fire alarm", "Lobby")
        // The announcement spells the call number with a space in place of the dash.
        waitUntil { spoken().any { it.startsWith("New dispatch call. Call C 3001. Priority P1. Incident Fire alarm.") } }
        runBlocking { postCallAction(signInToken(), callId, "clear").getOrThrow() }
        waitUntil { "Call C 3001 cleared. Return to normal patrol." in spoken() }
        // Two more bootstrap polls after clearing must not repeat either announcement, leaving
        // exactly two spoken lines.
        waitForPolls("/api/guard/bootstrap", 4)
        assertEquals(2, spoken().size)
    }

    @Test fun aPrymePttZButtonRecordsAndUploads() {
        val pryme = bond("PTT-Z 0042")
        startService()
        onDuty()
        // Waits until the service treats the guard as on duty, then sends these two notifications,
        // after which one take must reach the stub.
        notify(pryme, 0x03)
        notify(pryme, 0x02)
        awaitUpload()
    }

    @Test fun aRejectedUploadTellsTheOfficer() {
        val pryme = bond("PTT-Z 0042")
        startService()
        onDuty()
        notify(pryme, 0x03)
        // Dispatch retires the channel while the guard talks, so the server refuses the take.
        synchronized(stub) { stub.channels.removeAll { it["id"] == 1 } }
        notify(pryme, 0x02)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Waits until the service's notification carries the failure text.
        waitUntil { notifications.getNotification(4201)?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "Radio transmission failed" }
    }

    @Test fun anInricoB01TalksOverSppAndBle() {
        val b01 = bond("INRICO B01-BLE")
        startService()
        onDuty()
        // Serial lines end in CR LF, and each is sent as its own write.
        sppSend(b01, "+PTTS=P\r\n")
        sppSend(b01, "+PTTS=R\r\n")
        // The serial pair must produce the first upload from the guard.
        awaitUpload(1)
        // The BLE side then has to produce a second take, counted against the guard's total of
        // two.
        notify(b01, '0'.code.toByte(), '5'.code.toByte())
        notify(b01, 0x00)
        awaitUpload(2)
    }

    @Test fun anInricoSosSendsOneDistressAlert() {
        val b01 = bond("INRICO B01")
        startService()
        // Three SOS lines arrive in a single write, yet only one alert may be sent.
        sppSend(b01, "+PTTE=P\r\n+PTTE=R\r\n+PTTE=P\r\n")
        waitUntil { stub.panics.isNotEmpty() }
        // Two more bootstrap polls give any extra alert time to appear before counting.
        waitForPolls("/api/guard/bootstrap", 2)
        assertEquals(1, stub.panics.size)
    }

    @Test @Config(shadows = [MicShadow::class, UnansweredSocketShadow::class])
    fun stoppingTheServiceAbortsAnUnansweredInricoConnect() {
        // Bonding first lets the test extract the shadow of a socket whose connect blocks until it
        // is closed.
        val socket = bond("INRICO B01").createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val b01: UnansweredSocketShadow = Shadow.extract(socket)
        startService()
        waitUntil { b01.waiting }
        // Destroying the service must close the socket, which releases the blocked connect. The
        // controller is cleared so @After does not destroy the service again.
        controller!!.destroy()
        controller = null
        waitUntil { !b01.waiting }
    }

    /** The first loop reads the bootstrap twice, the second time after on_duty has been taken in. */
    private fun onDuty() = waitForPolls("/api/guard/bootstrap", 2)

    @Test fun stopsWhenTheGuardGoesOffDuty() {
        val service = startService()
        waitForPolls("/api/guard/bootstrap")
        stub.setOnDuty("jdoe", false)
        // The service must stop itself once a poll sees the guard off duty.
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    @Test fun actionStopForgetsTheTokenAndStops() {
        val service = startService()
        // Sent directly to the running service as a later start command.
        service.onStartCommand(Intent(RadioForegroundService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The service's saved preferences must be empty afterwards.
        assertTrue(app.getSharedPreferences("securedutypro_background_service", 0).all.isEmpty())
    }
}

/** A B01 that has not answered yet: as on a phone, connect() ignores interrupts and ends only when the socket is closed. */
@Implements(BluetoothSocket::class)
class UnansweredSocketShadow : ShadowBluetoothSocket() {
    /**
     * Starts with no permits, so connect blocks until close releases one.
     */
    private val closed = Semaphore(0)
    @Volatile var waiting = false

    @Implementation override fun connect() {
        waiting = true
        // acquireUninterruptibly ignores thread interrupts, so only close() can end this wait.
        closed.acquireUninterruptibly()
        waiting = false
        super.connect()
    }

    @Implementation override fun close() {
        super.close()
        closed.release()
    }
}
