/*
 * Tests patrols: starting a route, completing checkpoints by QR result, NFC intent and typed code,
 * and ending the patrol. It also covers checkpoint ordering, unknown and repeated codes, and an
 * NFC code held until a patrol starts. A QR scan is answered by returning a result to the camera
 * activity the app started. NFC works by delivering a new intent to the running activity. Each
 * test then checks the screen text and the visits and tours the stub recorded. The last test calls
 * checkpointCodeFromNfcIntent directly on hand-built intents.
 */
package com.talvaren.securedutypro

import android.app.Activity
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PatrolTest : AppTestBase() {
    /**
     * Wraps the given records in one NDEF message and puts it in the discovered-messages extra.
     */
    private fun nfcIntent(vararg records: NdefRecord) =
        Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(records)))

    private fun typeCode(code: String) {
        click("Enter code")
        type("Checkpoint code", code)
        click("Submit code")
    }

    @Test fun startScanByQrNfcAndCodeThenEnd() {
        val scenario = launch()
        click("Patrol")
        waitFor("Perimeter (3 stops)")
        click("Start patrol")
        waitFor("1. North Gate — pending")

        click("Scan QR")
        scenario.onActivity {
            // Takes the scanner activity the app started and returns a result containing the code,
            // as a scanner would.
            val camera = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "CP-NORTH"))
        }
        waitFor("North Gate: checkpoint completed.")
        waitFor("1. North Gate — done")

        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, nfcIntent(NdefRecord.createTextRecord("en", "CP-DOCK")))
        }
        waitFor("Loading Dock: checkpoint completed.")
        // NfcScanBus is cleared once the tag has been used for a checkpoint.
        assertNull(NfcScanBus.code)

        // Spaces around the code are trimmed before it is matched.
        typeCode(" CP-EAST ")
        waitFor("East Fence: checkpoint completed.")
        waitFor("3. East Fence — done")
        // Each visit keeps the method it came from, in the order the visits were made.
        assertEquals(listOf("qr", "nfc", "manual"), stub.visits.map { it.getString("source") })

        click("End patrol")
        waitFor("Patrol routes")
        assertEquals(true, stub.tours.single().has("ended_at"))
    }

    @Test fun checkpointsFollowTheirSequence() {
        val sorted = listOf(PatrolCheckpoint(2, "B", "", false, 2), PatrolCheckpoint(1, "A", "", false, 1), PatrolCheckpoint(3, "C", "", true, 2))
            .sortedWith(PatrolCheckpointComparator())
        assertEquals(listOf(1, 2, 3), sorted.map { it.id })
    }

    @Test fun anUnknownCodeStaysForEditingAndARepeatIsAlreadyCompleted() {
        launch()
        click("Patrol")
        waitFor("Perimeter (3 stops)")
        click("Start patrol")
        waitFor("1. North Gate — pending")
        typeCode("CP-NOPE")
        waitFor("Unknown checkpoint code.")
        // The rejected code stays in the field and must be cleared before the right one is typed.
        compose.onNodeWithText("CP-NOPE").performTextClearance()
        type("Checkpoint code", "CP-NORTH")
        click("Submit code")
        waitFor("North Gate: checkpoint completed.")
        typeCode("CP-NORTH")
        waitFor("North Gate: already completed.")
    }

    @Test fun anNfcTagWaitsForAPatrolAndOffTheRouteIsOnlyAVisit() {
        val scenario = launch()
        click("Patrol")
        waitFor("Interior (2 stops)")
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, nfcIntent(NdefRecord.createTextRecord("en", "CP-NORTH")))
        }
        // With no patrol running, the tag is only stored on NfcScanBus.
        compose.waitForIdle()
        assertEquals("CP-NORTH", NfcScanBus.code)
        click("Interior (2 stops)")
        click("Start patrol")
        // Starting the patrol uses up the stored code. That checkpoint is off this route, so only
        // a visit is recorded.
        waitFor("North Gate: visit recorded.")
        assertNull(NfcScanBus.code)
    }

    @Test fun nfcCodeIsTheTextOrUriRecordElseTheTagId() {
        assertEquals("CP-DOCK", checkpointCodeFromNfcIntent(nfcIntent(NdefRecord.createTextRecord("en", " CP-DOCK "))))
        // An NDEF text record whose status byte sets the UTF-16 flag with a language length of 2.
        // The language code and UTF-16 text follow.
        val utf16 = NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, byteArrayOf(0x82.toByte(), 'e'.code.toByte(), 'n'.code.toByte()) + "CP-Ü".toByteArray(Charsets.UTF_16))
        assertEquals("CP-Ü", checkpointCodeFromNfcIntent(nfcIntent(utf16)))
        assertEquals("https://tags.example/cp/7", checkpointCodeFromNfcIntent(nfcIntent(NdefRecord.createUri("https://tags.example/cp/7"))))
        // A tag without an NDEF message falls back to its id as uppercase hex, so the bytes 04, A2
        // and 1F give 04A21F.
        val tagOnly = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0xA2.toByte(), 0x1F))
        assertEquals("04A21F", checkpointCodeFromNfcIntent(tagOnly))
        // An intent with neither a message nor an id gives null.
        assertNull(checkpointCodeFromNfcIntent(Intent(Intent.ACTION_MAIN)))
    }
}
