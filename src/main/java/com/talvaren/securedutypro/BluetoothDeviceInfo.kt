/*
 * Immutable value pairing a device name string with its address string.
 */
package com.talvaren.securedutypro

data class BluetoothDeviceInfo(
    val name: String,
    val address: String
)
