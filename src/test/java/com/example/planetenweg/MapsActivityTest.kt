/*
 * Checks what MapsActivity draws on a first launch: the sun marker at the solar position, eight
 * orbit circles centred on it, hidden planet markers, and that the help screen was started as a
 * first call.
 */
package com.example.planetenweg

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapsActivityTest {
    @Before
    fun newProcess() = Host.freshProcess()

    @Test
    fun startShowsOlbersTrailAndHelp() {
        val activity = Host.launch().get()
        val map = Host.map(activity)

        val sun = map.markers.single { it.title == "sun" }
        assertEquals(53.11933979, sun.position.latitude, 1e-9)
        assertEquals(8.807246439, sun.position.longitude, 1e-9)
        // The radii are sorted and rounded to four decimals, so floating-point residue cannot
        // break the comparison; for example, 2872.4696 stays exact.
        assertEquals(listOf(57.91, 108.2, 149.6, 227.9, 778.5, 1434.0, 2872.4696, 4498.472),
            map.circles.map { it.radius }.sorted().map { Math.round(it * 1e4) / 1e4 })
        for (circle in map.circles) {
            val centre = FloatArray(1)
            // distanceBetween writes the distance in metres into centre[0]. Each circle's centre
            // must lie within 1 cm of the sun.
            Location.distanceBetween(circle.center!!.latitude, circle.center!!.longitude, 53.11933979, 8.807246439, centre)
            assertEquals(0f, centre[0], 0.01f)
        }
        // planets hide until reached; Pluto, Ultima Thule and the two regions are not drawn
        assertEquals(8, map.markers.count { !it.isVisible })
        assertEquals(9, map.markers.size)
        assertFalse(map.markers.any { it.title == "Pluto" || it.title == "Oort cloud" })

        // single fails unless the launch started exactly one HelpActivity.
        val help = Host.startedActivities().single { it.component?.className == HelpActivity::class.java.name }
        assertTrue(help.getBooleanExtra("firstCall", false))

    }
}
