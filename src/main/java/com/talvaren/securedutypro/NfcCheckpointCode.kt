/*
 * Reads a checkpoint code out of an NFC discovery intent, preferring text or URI content from the
 * tag's NDEF records over its raw id.
 */
package com.talvaren.securedutypro

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter

/**
 * The checkpoint code carried by an NFC intent: the first NDEF text or URI record, else the tag id
 * in upper-case hex. Null when the intent carries no tag.
 */
@Suppress("DEPRECATION")
internal fun checkpointCodeFromNfcIntent(intent: Intent?): String? {
    if (intent == null) return null
    // NDEF messages are flattened into one record list, so records are tried in message order and
    // then in record order.
    val records = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES).orEmpty()
        .filterIsInstance<NdefMessage>().flatMap { it.records.asList() }
    for (record in records) {
        val code = when {
            record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_TEXT) -> {
                // Status byte: bit 7 selects UTF-16, bits 0-5 give the language code's length.
                val status = record.payload.firstOrNull()?.toInt() ?: continue
                val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
                // Text starts after the status byte and the language code, so a UTF-8 record whose
                // status byte is 0x02 starts at offset 3.
                val start = 1 + (status and 0x3F)
                String(record.payload, start, record.payload.size - start, charset)
            }
            else -> record.toUri()?.toString()
        }?.trim()
        // Records that give null or only whitespace are skipped and the next one is tried.
        if (!code.isNullOrEmpty()) return code
    }
    // Fallback: each id byte becomes two upper-case hex digits, so bytes 0x04 and 0xA1 give 04A1;
    // a missing or empty id gives null.
    return intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)?.takeIf { it.isNotEmpty() }
        ?.joinToString("") { "%02X".format(it) }
}
