/*
 * Tests HelpActivity, the intro dialog and the per-topic help dialogs. Help is opened in two ways:
 * by following the intent MapsActivity starts on first launch (fromStart), or by clicking the
 * menu's help item (fromMenu). Each way builds its own HelpActivity controller. Before each test,
 * the app state is reset and oldConfigInt is set to 0. dialog() returns only a dialog that is
 * still showing, so a null result means the dialog closed.
 */
package com.example.planetenweg

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @Before
    fun newProcess() {
        Host.freshProcess()
        // oldConfigInt is reset here as well, since freshProcess does not touch it.
        oldConfigInt = 0
    }

    private fun open(intent: Intent): ActivityController<HelpActivity> =
        Robolectric.buildActivity(HelpActivity::class.java, intent).setup()

    /**
     * Launching MapsActivity on a fresh state starts exactly one HelpActivity. Its intent, not a
     * new one, is used, so the firstCall extra is the one the app set.
     */
    private fun fromStart() = open(Host.launch().let { Host.startedActivities().single { it.component?.className == HelpActivity::class.java.name } })

    private fun fromMenu(): ActivityController<HelpActivity> {
        val maps = Host.launch().get()
        // Drains the help intent that the launch already started, so single() below sees only the
        // intent from the menu click.
        Host.startedActivities()
        shadowOf(maps).clickMenuItem(R.id.action_help)
        return open(Host.startedActivities().single())
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    @Test
    fun firstStartShowsTheIntroWithoutTheCheckbox() {
        val help = fromStart()
        val intro = dialog()!!
        assertEquals("Welcome to the Planetenweg", shadowOf(intro).title)
        assertTrue(shadowOf(intro).message.startsWith("The map shows the solar system"))
        // The intro on first start has no custom view, which means no do-not-show-again checkbox.
        assertNull(shadowOf(intro).view)

        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertNull(dialog())
        // Confirming the intro closes the dialog but keeps the help screen open.
        assertFalse(help.get().isFinishing)
    }

    @Test
    fun helpFromTheMenuOffersDoNotShowAgain() {
        appVersion = payVersion
        val help = fromMenu()
        assertFalse(help.get().intent.getBooleanExtra("firstCall", true))
        val checkBox = shadowOf(dialog()).view as CheckBox
        checkBox.performClick()
        // Ticking the checkbox writes welcome_status to preferences at once.
        assertTrue(help.get().getSharedPreferences("PREFERENCE", 0).getBoolean("welcome_status", false))

        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertTrue(help.get().isFinishing)
        help.pause().stop().destroy()

        // Opened again with firstCall false, after welcome_status was stored, the help screen
        // shows no intro.
        open(Intent(Host.app, HelpActivity::class.java).putExtra("firstCall", false))
        assertNull(dialog())
    }

    @Test
    fun eachButtonShowsItsOwnHelp() {
        val help = fromStart()
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The topic buttons are the children of the content root's first child, in the order the
        // titles list below uses.
        val buttons = (help.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        val titles = listOf("SunMarker" to "The sun", "GreenMan" to "The green man", "OrbitCircle" to "Orbits",
            "ControlButton" to "Controls", "ZoomButton" to "Zoom", "Notification" to "Notifications")
        for ((i, expected) in titles.withIndex()) {
            buttons.getChildAt(i).performClick()
            Host.idle()
            val shown = dialog()!!
            assertEquals(expected.second, shadowOf(shown).title)
            // Each dialog is a HelpButtonDialogFragment, added under the tag paired with its
            // title.
            assertTrue(help.get().supportFragmentManager.findFragmentByTag(expected.first) is HelpButtonDialogFragment)
            val message = shadowOf(shown).message as Spanned
            assertFalse(message.toString().contains("<b>"))
            // The message is styled text: no literal <b> remains, and at least one StyleSpan is
            // present.
            assertTrue(message.getSpans(0, message.length, StyleSpan::class.java).isNotEmpty())
            shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Host.idle()
            assertNull(dialog())
        }
        buttons.getChildAt(0).performClick()
        Host.idle()
        // The negative button of a topic dialog closes the whole help screen, not just the dialog.
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertTrue(help.get().isFinishing)
    }

    @Test
    fun turningThePhoneDoesNotShowTheIntroAgain() {
        val help = fromStart()
        val turned = Configuration(help.get().resources.configuration)
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE
        // The configuration change recreates the activity. Exactly one intro fragment must exist
        // afterwards, so it is not added a second time.
        help.configurationChange(turned)
        Host.idle()
        assertEquals(1, help.get().supportFragmentManager.fragments.count { it is HelpIntroDialogFragment })
    }
}
