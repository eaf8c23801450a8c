/*
 * Tests the foreground service and the app's broadcast receiver. Host.launch runs the service that
 * the activity asked to start, and keeps its intent for inspection. The helpers read the service's
 * notification (id 1), its text, and the intents behind its action buttons. Those intents are fed
 * back through Host.launch to act as taps on the buttons.
 */
package com.example.planetenweg

import android.app.Notification
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val lat = 53.11933979
    private val east55 = 8.808067924

    @Before
    fun newProcess() = Host.freshProcess()

    /**
     * The service's notification is the one under id 1.
     */
    private fun serviceNotification() = Host.notifications.getNotification(1)

    private fun text(notification: Notification) = notification.extras.getCharSequence("android.text").toString()

    /** The intent behind a button of the service's notification. */
    private fun action(title: String): Intent =
        shadowOf(serviceNotification().actions.single { it.title == title }.actionIntent).savedIntent

    @Test
    fun serviceShowsItsNotificationWithTwoActions() {
        Host.launch()
        // inputExtra is the text the activity hands to the service on start.
        assertEquals("Your walk on the trail is followed", Host.serviceIntent!!.getStringExtra("inputExtra"))
        val notification = serviceNotification()
        assertEquals("Planetenweg", notification.extras.getCharSequence("android.title").toString())
        assertEquals(R.drawable.ic_stat_man, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("Show me", "Terminate"), notification.actions.map { it.title.toString() })
        assertEquals("simpleReturn", shadowOf(notification.contentIntent).savedIntent.getStringExtra("intentCheck"))
        assertEquals("killProcess", action("Terminate").getStringExtra("intentCheck"))

        // Calling updateNotification on the class replaces the text of the same notification.
        ForegroundService.updateNotification("elsewhere")
        assertEquals("elsewhere", text(serviceNotification()))
    }

    @Test
    fun refusedLocationStartsTheServiceWithItsText() {
        // The refusal must be stored before launch, because the service text is chosen when the
        // activity starts the service.
        Host.app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("geolocationRefused", true).apply()
        Host.launch()
        assertEquals("Location is switched off", Host.serviceIntent!!.getStringExtra("inputExtra"))
    }

    @Test
    fun terminateEndsTheAppAndAPlainFinishDoesNot() {
        val first = Host.launch()
        val terminate = action("Terminate")
        // A plain destroy stops no service, and the notification stays.
        first.pause().stop().destroy()
        assertNull(shadowOf(Host.app).nextStoppedService)
        assertNotNull(serviceNotification())

        // Launching with the Terminate intent makes the activity finish. Destroying it then stops
        // ForegroundService and removes every notification.
        val second = Host.launch(terminate)
        assertTrue(second.get().isFinishing)
        second.pause().stop().destroy()
        assertEquals(ForegroundService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
        assertTrue(Host.notifications.allNotifications.isEmpty())
    }

    @Test
    fun showMeCentresOnTheWalkerOnceHeIsPlaced() {
        val first = Host.launch()
        Host.answerLocation(first.get(), allow = true)
        // The Show me intent is taken while the first activity still exists. It is used only after
        // that activity is destroyed.
        val showMe = action("Show me")
        first.pause().stop().destroy()

        val activity = Host.launch(showMe).get()
        // The camera centres on the walker only after a fix has placed him.
        Host.fix(lat, east55)
        assertTrue(ShadowToast.showedToast("The map shows your location"))
        assertEquals(east55, Host.map(activity).cameraPosition.target.longitude, 1e-9)
        assertEquals(focusOnGreenMan, focus)
        assertEquals(focusOnGreenMan, activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("focus", 0))
    }

    @Test
    fun serviceNoticesAndKeepsAnApproach() {
        val activity = Host.launch().get()
        Host.answerLocation(activity, allow = true)
        // the map's own callback only places the green man on the first fix; the service checks it
        Host.fix(lat, east55)
        // The object's index in trailObjects is the suffix of its preference keys.
        val mercury = trail.trailObjects!!.indexOfFirst { it.name == "Mercury" }
        val prefs = activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("wasApproached$mercury", false))
        // The approach position is stored as the raw bits of a double in a Long.
        assertEquals(east55, java.lang.Double.longBitsToDouble(prefs.getLong("longitude$mercury", 0)), 1e-9)
        assertNotNull(Host.notifications.getNotification(trail.trailObjects!![mercury].notificationId))
    }

    @Test
    fun receiverAnswersBothActionsUntilTheMapIsDestroyed() {
        val maps = Host.launch()
        for (action in listOf("killProcess", "showGreenMan")) {
            // Each broadcast makes the receiver show a toast naming the action and start
            // MapsActivity with the action in startingIntent.
            Host.app.sendBroadcast(Intent(action))
            Host.idle()
            assertTrue(ShadowToast.showedToast("Es geht zu Ende: $action"))
            val started = Host.startedActivities().first()
            assertEquals(MapsActivity::class.java.name, started.component!!.className)
            assertEquals(action, started.getStringExtra("startingIntent"))
        }
        maps.pause().stop().destroy()
        // Destroying the map activity unregisters its receiver.
        assertFalse(shadowOf(Host.app).registeredReceivers.any { it.broadcastReceiver is MyReceiver })
    }
}
