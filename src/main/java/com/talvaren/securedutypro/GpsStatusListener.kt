/*
 * Turns location callbacks into display text written to a shared Compose state, so composables
 * reading that state redraw with the latest position or provider status.
 */
package com.talvaren.securedutypro

import android.location.Location
import android.location.LocationListener
import androidx.compose.runtime.MutableState

class GpsStatusListener(private val gpsStatus: MutableState<String>) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // For example, latitude 12.3456789 shows as 12.34568, and an accuracy of 7.9 m is
        // truncated to 7.
        gpsStatus.value =
            "%.5f, %.5f  ±%dm".format(
                location.latitude,
                location.longitude,
                location.accuracy.toInt()
            )
    }

    override fun onProviderEnabled(provider: String) {
        gpsStatus.value = "Waiting for GPS fix..."
    }

    override fun onProviderDisabled(provider: String) {
        gpsStatus.value = "GPS provider disabled"
    }
}
