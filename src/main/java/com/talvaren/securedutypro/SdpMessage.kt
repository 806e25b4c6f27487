/*
 * Immutable message value; readAt is its only nullable field, and both timestamps are strings.
 */
package com.talvaren.securedutypro

data class SdpMessage(
    val id: Int,
    val direction: String,
    val kind: String,
    val body: String,
    val createdAt: String,
    val readAt: String?,
)
