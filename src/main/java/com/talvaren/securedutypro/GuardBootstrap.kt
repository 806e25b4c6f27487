/*
 * Snapshot of a guard's duty, assignment, current call and active tour state; every field but
 * onDuty is nullable, and times stay as raw strings.
 */
package com.talvaren.securedutypro

data class GuardBootstrap(
    val onDuty: Boolean,
    val timeEntryId: Int?,
    val clockInAt: String?,
    val siteName: String?,
    val assignmentText: String?,
    val assignmentId: Int?,
    val assignmentSiteId: Int?,
    val assignmentSiteName: String?,
    val assignmentPosition: String?,
    val assignmentStart: String?,
    val assignmentEnd: String?,
    val currentCallId: Int?,
    val currentCallText: String?,
    val activeTourText: String?
)
