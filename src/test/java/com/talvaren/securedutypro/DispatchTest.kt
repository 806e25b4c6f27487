/*
 * Exercises the reports, calls and messages tabs end to end against the stub. Each test opens a
 * tab from the signed-in dashboard and drives forms and buttons by their visible text. It then
 * checks both the screen and the records the stub kept. Success paths assert on the stub's lists.
 * Failure paths check that the server's or connection's error is shown while the form and buttons
 * stay usable.
 */
package com.talvaren.securedutypro

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatchTest : AppTestBase() {
    private fun openTab(name: String) {
        launch()
        // Waiting for the duty line ensures the dashboard has loaded before the tab is clicked.
        waitFor("On duty")
        click(name)
    }

    @Test fun submitsAReport() {
        openTab("Reports")
        waitFor("Incident · Trespass")
        click("New report")
        listOf("Type" to "Incident", "Category" to "Vandalism", "Narrative" to "Graffiti on the east wall.", "Who" to "Unknown",
            "What" to "Spray paint", "Where" to "East fence", "Actions taken" to "Photographed it").forEach { (label, text) -> type(label, text) }
        click("Submit report")
        // Waits for a second report in the stub: the seeded one plus this submission.
        waitUntil { stub.reports.size == 2 }
        val report = stub.reports.last()
        // The id and case number are read from the stub's stored record, so the test does not
        // depend on the numbers the stub assigns.
        waitFor("Report #${report.getInt("id")} submitted.")
        waitFor("${report.getString("case_number")} · Incident · Vandalism")
        assertEquals(listOf("Unknown", "Spray paint", "East fence", "Photographed it"), listOf("who", "what", "where", "actions").map(report::getString))
    }

    @Test fun aRejectedReportShowsTheServersErrorAndKeepsTheForm() {
        openTab("Reports")
        click("New report")
        type("Category", "Noise")
        click("Submit report")
        // Only the category is filled in, so the server rejects the report for its missing
        // narrative.
        waitFor("Narrative is required.")
        compose.onNodeWithText("Noise").assertExists()
        compose.onNodeWithText("Submit report").assertIsEnabled()
    }

    /** Dispatch opens a P3 call that no unit is attached to yet. */
    private fun addPendingCall(id: Int, callNumber: String, narrative: String) {
        // Added to the stub before launch, so the call list already contains it when the tab first
        // loads.
        stub.calls.add(JSONObject().put("id", id).put("call_number", callNumber).put("priority", "P3").put("incident", "Open door")
            .put("location", "Dock 2").put("narrative", narrative).put("status", "Pending").put("units", JSONArray()))
    }

    @Test fun attachesMarksOnSceneAndClearsACall() {
        addPendingCall(900, "C-2001", "Roll-up door open.")
        openTab("Calls")
        // Waits on a seeded call's narrative to know the list has loaded.
        waitFor("Alarm zone 4, no keyholder on site.")
        click("C-2001 · P3 · Pending")
        waitFor("Roll-up door open.")
        click("Attach")
        waitFor("C-2001 · P3 · Dispatched")
        waitFor("Units: G-12")
        click("On scene")
        waitFor("C-2001 · P3 · On scene")
        click("Clear")
        waitFor("Alarm zone 4, no keyholder on site.")
        compose.onNodeWithText("C-2001", substring = true).assertDoesNotExist()
        // Clearing must close the call in the stub and remove the guard's link to it.
        assertEquals("Closed", stub.calls.last().getString("status"))
        assertFalse(stub.guards.first().has("current_call_id"))
    }

    @Test fun onSceneWithoutAttachingShowsTheErrorAndReleasesTheButtons() {
        addPendingCall(901, "C-2002", "")
        openTab("Calls")
        waitFor("C-2002 · P3 · Pending")
        click("C-2002 · P3 · Pending")
        click("On scene")
        // Marking on scene before attaching must fail on the server, and the buttons must be
        // enabled again afterwards.
        waitFor("Unit G-12 is not attached to this call.")
        compose.onNodeWithText("Attach").assertIsEnabled()
    }

    @Test fun readsAndSendsMessages() {
        openTab("Messages")
        waitFor("Check the north gate after rounds.")
        waitFor("From dispatch")
        type("Message to dispatch", "Gate checked, all secure.")
        click("Send")
        waitFor("To dispatch")
        assertEquals("Gate checked, all secure.", stub.messages.last().getString("body"))
        compose.onNodeWithText("Gate checked, all secure.").assertExists()
    }

    @Test fun aFailedSendKeepsTheDraft() {
        openTab("Messages")
        waitFor("Check the north gate after rounds.")
        // The stub is stopped after the list has loaded, so only the send fails, with a connection
        // error.
        stub.stop()
        type("Message to dispatch", "Are you there?")
        click("Send")
        waitFor("Failed to connect")
        // The typed draft must still be in the field after the failure.
        compose.onNodeWithText("Are you there?").assertExists()
    }
}
