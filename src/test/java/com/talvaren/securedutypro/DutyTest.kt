/*
 * Checks dashboard and session handling: restoring a saved session, signing out, the bootstrap
 * lines, and the GPS line with and without location permission. It also covers a session the
 * server rejects, and duty and patrol state arranged in the stub before launch. GPS goes through
 * the shadow LocationManager, which records the app's location requests and delivers the fixes the
 * test supplies.
 */
package com.talvaren.securedutypro

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DutyTest : AppTestBase() {
    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Test fun restoresTheSessionAndSignOutForgetsItAndStopsTheRadio() {
        launch()
        waitFor("Jordan Doe")
        compose.onNodeWithText("Sign out").performClick()
        waitFor("Guard sign-in")
        assertNull(restoreLoginSession(app))
        // Drains every service start the app made; the last one must be the stop request sent on
        // sign out.
        val actions = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()
        assertEquals(RadioForegroundService.ACTION_STOP, actions.last())
    }

    @Test fun dashboardShowsTheBootstrapAndAGpsFix() {
        launch()
        waitFor("On duty")
        waitFor("Assignment: Patrol officer at Harbor Point Warehouse, 06:00 to 14:00")
        waitFor("Current call: C-1042 · P2 · Intrusion alarm · North Gate")
        waitFor("GPS: Waiting for GPS fix...")
        // Exactly one GPS request shows the dashboard registered for location only once.
        assertEquals(1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.878113
            longitude = -87.629799
            accuracy = 12.8f
        })
        // Coordinates appear with five decimals, so 41.878113 reads 41.87811, and the 12.8 m
        // accuracy appears as 12.
        waitFor("GPS: 41.87811, -87.62980  ±12m")
    }

    @Test fun withoutLocationPermissionTheGpsLineRegistersNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        waitFor("On duty")
        waitFor("GPS: Location permission required")
        // Without the permission, no location request may be registered at all.
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test fun aSessionTheServerNoLongerKnowsShowsItsRefusal() {
        // A saved session whose token the stub does not know. launch does not sign in here, so the
        // app uses this session.
        LoginSession("expired", "guard", 101, 7, null, "Jordan Doe", "America/Chicago", "Talvaren Security").persist(app)
        launch(signedIn = false)
        waitFor("Not signed in.")
        // The refusal must also show on another tab.
        click("Reports")
        waitFor("Not signed in.")
    }

    @Test fun offDutyAndAStartedPatrolShowOnTheDashboard() {
        stub.setOnDuty("jdoe", false)
        // The patrol is started through the API before launch, so the dashboard finds it on its
        // first load.
        runBlocking { startPatrol(signInToken(), 11, 21).getOrThrow() }
        launch()
        waitFor("Off duty")
        waitFor("Active patrol: Perimeter: 0 of 3 checkpoints")
    }
}
