/*
 * Holds one checkpoint scan outcome; both counts are nullable, unlike the two flags.
 */
package com.talvaren.securedutypro

data class CheckpointScanResult(
    val checkpointName: String,
    val geoState: String,
    val tourHit: Boolean,
    val alreadyHit: Boolean,
    val hitCount: Int?,
    val expectedCount: Int?
)
