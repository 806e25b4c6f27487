/*
 * Immutable value holding one transmission's id, channel, speaker and two flags.
 */
package com.talvaren.securedutypro

data class PttTransmission(
    val id: Int,
    val channelId: Int,
    val speaker: String,
    val mine: Boolean,
    val allCall: Boolean,
)
