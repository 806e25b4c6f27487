/*
 * Gives the app's Robolectric tests shared setup. Before each test, StubTestBase starts a
 * DispatchStub from a seed file, points the app at it through a system property, grants the
 * runtime permissions and resets the static buses. It stops the stub afterwards. AppTestBase adds
 * a Compose rule and helpers that sign in, launch MainActivity, and find, click or type into nodes
 * by their visible text. MicShadow makes recording write a fixed payload, so uploaded audio can be
 * checked byte for byte.
 */
package com.talvaren.securedutypro

import android.Manifest
import android.app.Application
import android.media.MediaRecorder
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvaren.securedutypro.stub.DispatchStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** Runs each test against a fresh in-process dispatch stub that the app's API setting points at. */
abstract class StubTestBase {
    lateinit var stub: DispatchStub
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startStub() {
        stub = DispatchStub(File("stubs/seed.json"))
        // start(0) returns the port the stub listens on. The property is set before any launch, so
        // the app's API calls reach this instance.
        System.setProperty("securedutypro.apiBase", "http://127.0.0.1:${stub.start(0)}")
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
        )
        // These buses are static, so values left by one test would leak into the next without this
        // reset.
        NfcScanBus.code = null
        PrymePttBus.pressed = false
        PrymePttBus.lastKeyCode = null
    }

    @After fun stopStub() {
        stub.stop()
    }

    /**
     * Signs in against the stub and returns only the token; the session is not persisted.
     */
    fun signInToken(): String = runBlocking { loginWithPin("TALV", "jdoe", "4321").getOrThrow() }.token
}

/** The microphone: the recorder's output file gets [BYTES] when recording starts. */
@Implements(MediaRecorder::class)
class MicShadow : ShadowMediaRecorder() {
    @Implementation override fun start() {
        super.start()
        // Written after the shadow's own start, so the output file holds BYTES as soon as a take
        // begins.
        File(outputPath).writeBytes(BYTES)
    }

    companion object {
        val BYTES = "not really AAC audio".toByteArray()
    }
}

abstract class AppTestBase : StubTestBase() {
    @get:Rule val compose = createEmptyComposeRule()

    /** Launches MainActivity, first signed in as the seeded on-duty guard unless [signedIn] is false. */
    fun launch(signedIn: Boolean = true): ActivityScenario<MainActivity> {
        // Persisting the session before launch makes MainActivity open already signed in.
        if (signedIn) runBlocking { loginWithPin("TALV", "jdoe", "4321").getOrThrow().persist(app) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Matches on substrings, so a prefix such as a label and the start of its value is enough to
     * wait on.
     */
    fun waitFor(text: String, timeoutMs: Long = 5_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(5_000, condition)

    fun click(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo().performClick()

    fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)
}
