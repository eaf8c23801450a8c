/*
 * Walks the start trail with simulated location fixes under Robolectric. Each test begins with
 * Host.freshProcess, launches the map, answers the location permission and feeds positions due
 * east of the sun at one latitude. The assertions follow the effects of reaching and leaving
 * Mercury's orbit on markers, circle colours and notifications. They also cover what a restart
 * restores, and how a refused permission or switched-off location is handled through the settings
 * round trip.
 */
package com.example.planetenweg

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import com.google.android.gms.maps.model.Marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalkTest {
    private val east55 = 8.808067924   // 55 m east of the sun: Mercury's orbit (57.91 m)
    /**
     * About 80 m east of the sun, past Mercury's orbit; at this latitude 0.001° of longitude is
     * about 67 m.
     */
    private val east80 = 8.808441326
    /**
     * Together with longitude 8.807246439 this is the sun of the Olbers trail (see TrailsTest).
     */
    private val lat = 53.11933979

    @Before
    fun newProcess() = Host.freshProcess()

    private fun marker(activity: MapsActivity, title: String): Marker = Host.map(activity).markers.single { it.title == title }

    private fun notification(id: Int) = Host.notifications.getNotification(id)

    @Test
    fun approachingAndLeavingAnOrbit() {
        val activity = Host.launch().get()
        Host.answerLocation(activity, allow = true)
        Host.fix(lat, 8.807246439)
        assertEquals(8.807246439, marker(activity, "Your location").position.longitude, 1e-9)

        // 55 m is about 3 m inside the 57.91 m orbit and still counts as reaching it.
        Host.fix(lat, east55)
        val mercury = marker(activity, "Mercury")
        val obj = mercury.tag as CelestialObject
        // The object's notificationId ties the posted notification to it; tapping the notification
        // starts PlanetActivity with the object's ObjectInfo.
        val posted = notification(obj.notificationId)!!
        assertEquals("planets", posted.channelId)
        assertEquals("Approaching Mercury", posted.extras.getCharSequence("android.title").toString())
        val info = shadowOf(posted.contentIntent).savedIntent.getParcelableExtra<ObjectInfo>("ObjectInfo")!!
        assertEquals(PlanetActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        assertEquals("Mercury", info.name)
        assertTrue(mercury.isVisible)
        // The marker now stands at the walker's fix.
        assertEquals(east55, mercury.position.longitude, 1e-9)
        assertEquals(activity.getColor(R.color.approachedOrbitColor), obj.objectCircle.strokeColor)
        // the sun's notification went when the walker left it
        assertNull(notification(Host.map(activity).markers.single { it.title == "sun" }.let { (it.tag as CelestialObject).notificationId }))

        // At 80 m the walker has left the orbit: the notification is gone and the circle takes the
        // plain orbit colour again, but the marker stays visible.
        Host.fix(lat, east80)
        assertNull(notification(obj.notificationId))
        assertEquals(activity.getColor(R.color.orbitColor), obj.objectCircle.strokeColor)
        assertTrue(mercury.isVisible)
    }

    @Test
    fun progressIsRestoredAfterRestart() {
        val first = Host.launch()
        Host.answerLocation(first.get(), allow = true)
        Host.fix(lat, 8.807246439)
        Host.fix(lat, east55)
        first.pause().stop().destroy()

        Host.freshProcess()
        val again = Host.launch().get()
        val mercury = marker(again, "Mercury")
        // Mercury's marker is visible where it was reached, Venus, never reached, stays hidden,
        // and the sun still counts as approached.
        assertTrue(mercury.isVisible)
        assertEquals(east55, mercury.position.longitude, 1e-9)
        assertFalse(marker(again, "Venus").isVisible)
        assertTrue(sunApproached)
    }

    @Test
    fun deniedLocationCountsAsRefused() {
        val activity = Host.launch().get()
        Host.answerLocation(activity, allow = false)
        // This fix arrives after the refusal and must leave no trace: no green man and no location
        // marker.
        Host.fix(lat, east55)

        assertTrue(geolocationRefused)
        assertFalse(activity.greenMan)
        assertFalse(Host.map(activity).markers.any { it.title == "Your location" })
        assertEquals("Location is switched off", Host.notifications.getNotification(1).extras.getCharSequence("android.text").toString())
        assertTrue(activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("geolocationRefused", false))
    }

    @Test
    fun locationSettingsAnswerFollowsItsThreeBranches() {
        val activity = Host.launch(locationOn = false).get()
        Host.answerLocation(activity, allow = true)
        // Granting the permission while location is off opens the system location settings; their
        // answer comes back with request code 2.
        assertTrue(Host.startedActivities().any { it.action == android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS })

        // the user leaves the settings with location still off: refused
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null)
        assertTrue(geolocationRefused)
        assertTrue(ShadowToast.showedToast("Location stays switched off"))

        // "OK" while location is still off: the check runs again and opens the settings again
        activity.onActivityResult(2, Activity.RESULT_OK, null)
        Host.idle()
        assertFalse(geolocationRefused)
        assertTrue(Host.startedActivities().any { it.action == android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS })

        // location switched on in the settings: updates start and the green man follows the fixes
        shadowOf(Host.locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The result code alone does not decide: RESULT_CANCELED meant refused before, but with
        // the network provider on it now counts as switched on.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null)
        assertTrue(ShadowToast.showedToast("Location is switched on"))
        Host.fix(lat, east80)
        // The marker follows the latest fix, here back at 55 m.
        Host.fix(lat, east55)
        assertEquals(east55, marker(activity, "Your location").position.longitude, 1e-9)
    }
}
