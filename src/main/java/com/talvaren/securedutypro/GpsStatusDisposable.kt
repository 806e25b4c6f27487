/*
 * Removes a GPS status listener from the location manager when a Compose disposable effect ends,
 * ignoring any exception the removal throws.
 */
package com.talvaren.securedutypro

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

class GpsStatusDisposable(
    private val locationManager: LocationManager,
    private val listener: GpsStatusListener
) : DisposableEffectResult {
    override fun dispose() {
        try {
            locationManager.removeUpdates(listener)
        } catch (_: Exception) {
            // Failures while removing updates are ignored.
        }
    }
}
