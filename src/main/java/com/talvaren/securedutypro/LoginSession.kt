/*
 * Session values where every field is required except the nullable clientId.
 */
package com.talvaren.securedutypro

data class LoginSession(
    val token: String,
    val role: String,
    val userId: Int,
    val tenantId: Int,
    val clientId: Int?,
    val fullName: String,
    val timezone: String,
    val tenantName: String
)
