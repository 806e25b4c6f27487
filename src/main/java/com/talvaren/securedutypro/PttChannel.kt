/*
 * Immutable channel value with an id, a kind string and a name; equality compares all three.
 */
package com.talvaren.securedutypro

data class PttChannel(val id: Int, val kind: String, val name: String)
