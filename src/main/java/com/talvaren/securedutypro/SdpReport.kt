/*
 * Immutable report value with an Int id; occurredAt and every other detail are strings.
 */
package com.talvaren.securedutypro

data class SdpReport(
    val id: Int,
    val reportType: String,
    val category: String,
    val narrative: String,
    val status: String,
    val siteName: String,
    val occurredAt: String,
    val caseNumber: String,
)
