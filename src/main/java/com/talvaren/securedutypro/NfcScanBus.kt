package com.talvaren.securedutypro

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable holder for the most recently scanned NFC code, exposed as [code].
 */
object NfcScanBus {
    /**
     * Starts null; composables reading it recompose when a different value is assigned.
     */
    var code by mutableStateOf<String?>(null)
}
