/*
 * Drives the radio screen under Robolectric with MicShadow installed, so recording yields
 * MicShadow.BYTES. Each test first calls openRadio, which launches signed in and waits for the
 * channel list. It then presses push-to-talk, either by touching the node tagged ptt or by sending
 * key events to the activity. Finally it waits for status text and checks the transmissions and
 * audio the stub recorded.
 */
package com.talvaren.securedutypro

import android.Manifest
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicShadow::class])
class RadioTest : AppTestBase() {
    private fun openRadio() = launch().also {
        waitFor("On duty")
        click("Radio")
        waitFor("Dispatch (talkgroup)")
    }

    /**
     * Only the newest transmission is checked, so this must run after the wait for "Transmission
     * sent.". The audio is looked up by that transmission's id and must equal the microphone bytes
     * exactly, and 101 is the sender id the upload must carry.
     */
    private fun assertUploadedOnChannel(channelId: Int) {
        val tx = stub.transmissions.last()
        assertEquals(channelId, tx.getInt("channel_id"))
        assertEquals(101, tx.getInt("sender_id"))
        assertArrayEquals(MicShadow.BYTES, stub.audio[tx.getInt("id")])
    }

    @Test fun holdingTheButtonTalksAndUploadsTheTake() {
        // This seeds a transmission before the screen opens, so the history should list it as
        // "#<returned id> G-20".
        val heard = stub.transmit(1, "G-20", byteArrayOf(1, 2, 3))
        openRadio()
        waitFor("#$heard G-20")
        compose.onNodeWithTag("ptt").performTouchInput { down(center) }
        waitFor("Talking — release to send")
        compose.onNodeWithTag("ptt").performTouchInput { up() }
        waitFor("Transmission sent.")
        waitFor("G-12 (you)")
        assertUploadedOnChannel(1)
    }

    @Test fun aHardwarePttKeyTalksOnTheSelectedChannelAndTheServiceFollows() {
        val scenario = openRadio()
        click("All Units (all_call)")
        // generateSequence stops at the first null from nextStartedService, and each service read
        // is consumed. So this polls until a start carrying channel id 2 appears after the All
        // Units selection.
        waitUntil {
            generateSequence { shadowOf(app).nextStartedService }.any { it.getIntExtra(RadioForegroundService.EXTRA_CHANNEL_ID, 0) == 2 }
        }
        // A non-PTT key such as A must not be consumed and must leave no key recorded on the bus.
        // KEYCODE_HEADSETHOOK is 79, which is the number the screen is expected to show.
        scenario.onActivity { assertTrue(!it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))) }
        assertNull(PrymePttBus.lastKeyCode)
        scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)) }
        waitFor("PTT key: 79 (held)")
        waitFor("Talking — release to send")
        scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)) }
        waitFor("Transmission sent.")
        waitFor("G-12 (you) · ALL CALL")
        assertUploadedOnChannel(2)
    }

    @Test fun withoutTheMicrophoneThePressAsksForIt() {
        // With RECORD_AUDIO denied, the press must only show the error and request the permission.
        // No transmission was seeded here, so the store must stay empty.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val scenario = openRadio()
        compose.onNodeWithTag("ptt").performTouchInput { down(center) }
        waitFor("Microphone permission is required to talk.")
        compose.onNodeWithTag("ptt").performTouchInput { up() }
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        }
        assertEquals(0, stub.transmissions.size)
    }
}
