/*
 * Checks MapsActivity's on-screen controls against the map, toasts, notifications and the
 * PREFERENCE store. Before each test, the app's top-level state is reset and the activity is
 * launched, and the map is fetched once. Helpers find the zoom buttons, the green man marker and
 * orbit circles by label or tag. walker() grants location and places the first fix on the sun.
 * Clicks go straight to views or to the map's click listeners, and the looper is idled wherever
 * the code under test posts work.
 */
package com.example.planetenweg

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.app.AlertDialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    /**
     * lat and sunLon equal the solar position that Host.freshProcess sets. east55 and east80 keep
     * that latitude and lie about 55 m and 80 m east of the sun at 53.1° north.
     */
    private val lat = 53.11933979
    private val sunLon = 8.807246439
    private val east55 = 8.808067924
    private val east80 = 8.808441326
    private lateinit var activity: MapsActivity
    private lateinit var map: GoogleMap

    @Before
    fun start() {
        // freshProcess must run before launch: the activity reads the top-level values while it
        // starts.
        Host.freshProcess()
        activity = Host.launch().get()
        map = Host.map(activity)
    }

    private fun walker() {
        Host.answerLocation(activity, allow = true)
        Host.fix(lat, sunLon)
    }

    /**
     * Searches only the direct children of map_content. The label must match exactly, including
     * the minus sign used by the zoom-out button. single throws if zero or several buttons match.
     */
    private fun button(text: String) = activity.findViewById<ViewGroup>(R.id.map_content).let { root ->
        (0 until root.childCount).map { root.getChildAt(it) }.single { it is Button && it.text == text }
    }

    private val prefs get() = activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)

    private fun greenMan() = map.markers.single { it.title == "Your location" }

    /**
     * Orbit circles are matched by their CelestialObject tag. A circle tagged with anything else
     * throws ClassCastException.
     */
    private fun orbit(name: String) = map.circles.single { (it.tag as CelestialObject).name == name }

    @Test
    fun zoomButtonsStepOneLevelWithinOneAndTwentyOne() {
        // One step up from the launch zoom gives 16, and the new zoom is saved under currentZoom.
        button("+").performClick()
        assertEquals(16f, map.cameraPosition.zoom)
        assertEquals(16f, prefs.getFloat("currentZoom", 0f))
        // The steps are clamped rather than rounded: 20.4 + 1 is held at 21, and 21 stays at 21.
        // Going down, 21 − 1 gives 20, and 1.6 − 1 is raised to 1.
        map.moveCamera(CameraUpdateFactory.zoomTo(20.4f))
        button("+").performClick()
        assertEquals(21f, map.cameraPosition.zoom)
        button("+").performClick()
        assertEquals(21f, map.cameraPosition.zoom)

        button("−").performClick()
        assertEquals(20f, map.cameraPosition.zoom)
        map.moveCamera(CameraUpdateFactory.zoomTo(1.6f))
        button("−").performClick()
        assertEquals(1f, map.cameraPosition.zoom)
        assertEquals(1f, prefs.getFloat("currentZoom", 0f))
    }

    @Test
    fun sunAndLocationButtonsMoveTheCamera() {
        val locationButton = activity.findViewById<View>(R.id.locationButton)
        // No fix has arrived yet, so the button only shows a toast and the focus stays on the sun.
        locationButton.performClick()
        assertTrue(ShadowToast.showedToast("Your location is not known yet"))
        assertEquals(focusOnSun, focus)

        walker()
        Host.fix(lat, east80)
        // Presses cycle through three states: show the green man once, then follow him, then back
        // to showing him. In follow mode, the next fix moves the camera by itself.
        locationButton.performClick()
        assertEquals(focusOnGreenMan, focus)
        assertTrue(ShadowToast.showedToast("The map shows your location"))
        assertEquals(east80, map.cameraPosition.target.longitude, 1e-9)
        locationButton.performClick()
        assertEquals(followGreenMan, focus)
        assertTrue(ShadowToast.showedToast("The map follows your location"))
        Host.fix(lat, east55)
        assertEquals(east55, map.cameraPosition.target.longitude, 1e-9)
        locationButton.performClick()
        assertEquals(focusOnGreenMan, focus)
        assertEquals(focusOnGreenMan, prefs.getInt("focus", -1))

        // The zoom is moved away from 15 first, so the test proves that the sun button resets the
        // zoom as well as the target.
        map.moveCamera(CameraUpdateFactory.zoomTo(18f))
        activity.findViewById<View>(R.id.sunButton).performClick()
        assertEquals(focusOnSun, focus)
        assertEquals(15f, map.cameraPosition.zoom)
        assertEquals(sunLon, map.cameraPosition.target.longitude, 1e-9)
        assertTrue(ShadowToast.showedToast("The map shows the sun"))
    }

    @Test
    fun longPressOnSunMovesTheSunToTheWalker() {
        walker()
        Host.fix(lat, east55)
        // After the east55 fix, Mercury is marked as approached. The long-press reset below has to
        // clear that flag.
        assertTrue(orbit("Mercury").let { (it.tag as CelestialObject).wasApproached })
        val sunButton = activity.findViewById<View>(R.id.sunButton)

        sunButton.performLongClick()
        // Idling lets the posted confirmation dialog appear before getLatestAlertDialog is read.
        Host.idle()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Move the sun?", shadowOf(dialog).title)
        // The negative answer must leave the sun where it was.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertEquals(sunLon, map.markers.single { it.title == "sun" }.position.longitude, 1e-9)

        sunButton.performLongClick()
        Host.idle()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        // The positive answer moves the sun marker and every orbit circle to the walker's
        // longitude. It clears all approach flags and hides Mercury again.
        assertEquals(east55, map.markers.single { it.title == "sun" }.position.longitude, 1e-9)
        assertTrue(map.circles.all { it.center!!.longitude == east55 })
        assertFalse(trail.trailObjects!!.any { it.wasApproached })
        assertFalse(map.markers.single { it.title == "Mercury" }.isVisible)
        // Both keys hold the longitude as the raw bits of a double stored as a Long. A missing key
        // would read back as 0.0.
        assertEquals(east55, java.lang.Double.longBitsToDouble(prefs.getLong("solarLongitude", 0)), 1e-9)
        assertEquals(east55, java.lang.Double.longBitsToDouble(prefs.getLong("solarLongitudeOlbers", 0)), 1e-9)

        // a trail with fixed stations keeps its sun
        trail.hasFixedStations = true
        // performLongClick returns false because no listener consumed the press, so no dialog is
        // offered.
        assertFalse(sunButton.performLongClick())
    }

    @Test
    fun longPressOnLocationSwitchesLocationOffAndOn() {
        walker()
        val locationButton = activity.findViewById<View>(R.id.locationButton)
        locationButton.performLongClick()
        // The long press stores the refusal in the global flag and in preferences, hides the green
        // man, and changes the service notification's text.
        assertTrue(geolocationRefused)
        assertFalse(greenMan().isVisible)
        assertTrue(prefs.getBoolean("geolocationRefused", false))
        assertEquals("Location is switched off", Host.notifications.getNotification(1).extras.getCharSequence("android.text").toString())
        Host.fix(lat, east55) // neither the map nor the service follow the walker now
        assertEquals(sunLon, greenMan().position.longitude, 1e-9)
        // getNotification returns null, so the fix at east55 posted no approach notification for
        // Mercury.
        assertNull(Host.notifications.getNotification(orbit("Mercury").let { (it.tag as CelestialObject).notificationId }))

        // A second long press undoes the refusal. After that, the green man follows fixes again
        // and ends at the latest one.
        locationButton.performLongClick()
        Host.idle()
        assertFalse(geolocationRefused)
        assertTrue(greenMan().isVisible)
        assertFalse(prefs.getBoolean("geolocationRefused", true))
        Host.fix(lat, east80)
        Host.fix(lat, east55)
        assertEquals(east55, greenMan().position.longitude, 1e-9)
    }

    @Test
    fun tappingAnOrbitZoomsToItAndHighlightsIt() {
        walker()
        Host.fix(lat, east80)
        val mercury = orbit("Mercury")
        map.circleClickListener!!.onCircleClick(mercury)
        // Worked example: 57.91 / 500 = 0.1158, and log2 of that is about −3.11, so the zoom is
        // about 18.31. For Neptune below, 4498.472 / 500 ≈ 9.0 gives a zoom of about 12.03.
        assertEquals((15.2 - Math.log(57.91 / 500) / Math.log(2.0)).toFloat(), map.cameraPosition.zoom, 1e-4f)
        val text = ShadowToast.getTextOfLatestToast()
        // The toast text is passed as the assertion message, so a mismatch prints the whole text.
        assertTrue(text, text.startsWith("Orbit of Mercury\nDistance to the sun: 57.9 m\nYour distance from it: "))
        // The highlight fill is the stroke colour masked by 0x15FFFFFF, and the stroke widens to
        // 9.
        assertEquals(mercury.strokeColor and 0x15FFFFFF, mercury.fillColor)
        assertEquals(9f, mercury.strokeWidth)

        // Moving the clock forward 3.8 s runs the delayed reset. Fill and width return to 0 and 3,
        // and no circle is added or removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800))
        assertEquals(0, mercury.fillColor)
        assertEquals(3f, mercury.strokeWidth)
        assertEquals(8, map.circles.size)

        map.circleClickListener!!.onCircleClick(orbit("Neptune"))
        assertEquals((15.2 - Math.log(4498.472 / 500) / Math.log(2.0)).toFloat(), map.cameraPosition.zoom, 1e-4f)
    }

    @Test
    fun tappingAReachedMarkerOpensItsInfo() {
        walker()
        Host.fix(lat, east55)
        // Drains the queue of started activities, so the check below sees only activities started
        // by the marker taps.
        Host.startedActivities()
        val tap = map.markerClickListener!!
        // Tapping Venus, which has not been reached, or the green man starts nothing.
        tap.onMarkerClick(map.markers.single { it.title == "Venus" })
        tap.onMarkerClick(greenMan())
        assertTrue(Host.startedActivities().isEmpty())

        val mercury = map.markers.single { it.title == "Mercury" }
        tap.onMarkerClick(mercury)
        val opened = Host.startedActivities().single()
        assertEquals(PlanetActivity::class.java.name, opened.component!!.className)
        assertEquals("Mercury", opened.getParcelableExtra<ObjectInfo>("ObjectInfo")!!.name)
        // Opening a reached object's info also removes that object's approach notification.
        assertNull(Host.notifications.getNotification((mercury.tag as CelestialObject).notificationId))
    }
}
