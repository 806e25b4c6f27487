/*
 * Fills the sign-in form with company TALV, user jdoe and a given PIN, then checks the result on
 * screen and in restoreLoginSession. On success, the first started service must be a configure
 * action carrying a token. With the wrong PIN 9999, the error shows, the typed PIN disappears from
 * the screen and no session is stored.
 */
package com.talvaren.securedutypro

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTestBase() {
    private fun signIn(pin: String) {
        type("Company code", "TALV")
        type("Username", "jdoe")
        type("PIN", pin)
        click("Sign in")
    }

    @Test fun signsInPersistsTheSessionAndStartsTheRadio() {
        launch(signedIn = false)
        signIn("4321")
        waitFor("Jordan Doe")
        waitFor("Talvaren Security")
        assertEquals("Jordan Doe", restoreLoginSession(app)?.fullName)
        val started = shadowOf(app).nextStartedService
        assertEquals(RadioForegroundService.ACTION_CONFIGURE, started.action)
        assertNotNull(started.getStringExtra(RadioForegroundService.EXTRA_TOKEN))
    }

    @Test fun aWrongPinShowsTheErrorAndClearsThePin() {
        launch(signedIn = false)
        signIn("9999")
        waitFor("Invalid company, username, or PIN.")
        compose.onNodeWithText("9999").assertDoesNotExist()
        assertNull(restoreLoginSession(app))
    }
}
