/*
 * Immutable value for one call; every field except id is a String, including units.
 */
package com.talvaren.securedutypro

data class SdpCall(
    val id: Int,
    val callNumber: String,
    val priority: String,
    val status: String,
    val incident: String,
    val location: String,
    val narrative: String,
    val units: String,
)
