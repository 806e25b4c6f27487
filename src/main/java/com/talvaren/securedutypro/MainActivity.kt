/*
 * Hosts the Compose UI and routes two kinds of hardware input to shared singletons: the checkpoint
 * code of each NFC tag delivered to this activity goes to NfcScanBus, and push-to-talk key state
 * goes to PrymePttBus. While resumed, foreground dispatch returns tag scans here as new intents.
 */
package com.talvaren.securedutypro

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private var nfcAdapter: NfcAdapter? = null
    private lateinit var nfcPendingIntent: PendingIntent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // SINGLE_TOP makes a scan reuse the running activity, so the tag arrives through
        // onNewIntent rather than onCreate.
        val pending = Intent(this, javaClass).apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        nfcPendingIntent = PendingIntent.getActivity(
            this,
            0,
            pending,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Covers an app launch caused by a tag scan.
        checkpointCodeFromNfcIntent(this.intent)?.let { NfcScanBus.code = it }

        setContent { MainApp() }
    }

    override fun onResume() {
        super.onResume()
        try {
            // A null adapter means the device has no NFC, so dispatch is skipped.
            nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, null, null)
        } catch (_: Exception) { }
    }

    override fun onPause() {
        try {
            // Dispatch is turned off before super.onPause, while the activity is still in the
            // foreground.
            nfcAdapter?.disableForegroundDispatch(this)
        } catch (_: Exception) { }
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest scan.
        setIntent(intent)
        checkpointCodeFromNfcIntent(intent)?.let { NfcScanBus.code = it }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        // Push-to-talk keys are consumed here and their state is published on PrymePttBus.
        if (isLikelyPttKey(code)) {
            PrymePttBus.lastKeyCode = code
            // Any other action still records the key code but leaves pressed unchanged.
            when (event.action) {
                KeyEvent.ACTION_DOWN -> PrymePttBus.pressed = true
                KeyEvent.ACTION_UP -> PrymePttBus.pressed = false
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
