/*
 * Immutable patrol value: id, siteId, a startedAt string and its list of PatrolCheckpoint values.
 */
package com.talvaren.securedutypro

data class PatrolState(val id: Int, val siteId: Int, val startedAt: String, val checkpoints: List<PatrolCheckpoint>)
