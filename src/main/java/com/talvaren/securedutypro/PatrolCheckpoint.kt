/*
 * Immutable checkpoint value holding id, name, notes, a hit flag and a sequence number; data-class
 * equality compares all five.
 */
package com.talvaren.securedutypro

data class PatrolCheckpoint(val id: Int, val name: String, val notes: String, val hit: Boolean, val sequence: Int)
