/*
 * Runs the app's trail download against a local TrailDataServer under Robolectric. Before each
 * test the Hude trail text is copied into a fresh temporary folder, the server is started on a
 * free loopback port to serve that folder, and its address is stored under the "trailServer"
 * preference. Tests pick trails through the toolbar menu with choose, which keeps calling
 * Host.idle until a toast or the Olbers trail shows up. They then check the map's markers and
 * circles, the stored preferences and the toasts. Rewriting the served file between choices feeds
 * the app bad data, and stopping the server shows what a restart keeps without it.
 */
package com.example.planetenweg

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import traildata.TrailDataServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrailsTest {
    /**
     * A fresh empty folder for each test, deleted after it, so the server sees only the files that
     * test writes.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: HttpServer
    /**
     * Read from a path relative to the working directory; tests compare downloads and stored text
     * with it exactly and build broken variants of it by text replacement.
     */
    private val hude = File("stubs/traildata/hude_de").readText()

    @Before
    fun serve() {
        Host.freshProcess()
        File(folder.root, "hude_de").writeText(hude)
        // Port 0 lets the system pick a free port, which is read back from server.address for the
        // stored address.
        server = TrailDataServer.start(folder.root.toPath(), 0)
        setServer("http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stop() = server.stop(0)

    private fun setServer(address: String) =
        Host.app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putString("trailServer", address).apply()

    private fun menu(activity: MapsActivity): Menu = activity.findViewById<Toolbar>(R.id.map_toolbar).menu

    /**
     * Searches depth first: each item's own title is tried before its submenu, the first match in
     * menu order wins, and null comes back when no item has the title.
     */
    private fun item(menu: Menu, title: String): MenuItem? = (0 until menu.size()).map { menu.getItem(it) }
        .firstNotNullOfOrNull { if (it.title == title) it else it.subMenu?.let { sub -> item(sub, title) } }

    /** Chooses a trail in the menu as the user would, then waits for its download. */
    private fun choose(activity: MapsActivity, title: String) {
        // The count taken before the choice lets the wait below notice a new toast, whether it
        // reports success or failure.
        val toasts = ShadowToast.shownToastCount()
        activity.onOptionsItemSelected(item(menu(activity), title)!!)
        val until = System.currentTimeMillis() + 10000
        // The wait ends on a new toast, when trail.fileName is "Olbers", or after 10000 ms,
        // whichever comes first; between checks it sleeps 20 ms and runs Host.idle.
        while (ShadowToast.shownToastCount() == toasts && trail.fileName != "Olbers" && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            Host.idle()
        }
    }

    private fun payVersion(): ActivityController<MapsActivity> {
        // appVersion is set before the launch; the menu test shows the basic version has only the
        // help action, while this one also has the trail menu.
        appVersion = payVersion
        return Host.launch()
    }

    @Test
    fun menuListsTheTrailsByCountryAndState() {
        val basic = Host.launch().get()
        // The basic version's toolbar holds just the help action.
        assertEquals(listOf(R.id.action_help), (0 until menu(basic).size()).map { menu(basic).getItem(it).itemId })

        val menu = menu(payVersion().get())
        val trails = item(menu, "Trails Available")!!.subMenu!!
        val olbers = item(trails, "Olbers")!!
        // Olbers has item id 0 and starts checked; the Bavarian places follow with ids 1 to 4,
        // then Hude has 5 and Wernigerode 6.
        assertEquals(0, olbers.itemId)
        assertTrue(olbers.isChecked)
        val germany = item(trails, "Germany")!!.subMenu!!
        assertEquals(listOf("Bavaria", "Hude", "Wernigerode"), (0 until germany.size()).map { germany.getItem(it).title })
        val bavaria = item(germany, "Bavaria")!!.subMenu!!
        assertEquals(listOf("Würzburg" to 1, "Gundremmingen" to 2, "Landsberg" to 3, "Kaufbeuren" to 4),
            (0 until bavaria.size()).map { bavaria.getItem(it).let { i -> i.title to i.itemId } })
        assertEquals(5, item(germany, "Hude")!!.itemId)
        assertEquals(6, item(germany, "Wernigerode")!!.itemId)
        assertTrue(item(germany, "Hude")!!.isCheckable)
    }

    @Test
    fun chosenTrailIsDownloadedAndShown() {
        val activity = payVersion().get()
        choose(activity, "Hude")
        assertTrue(ShadowToast.showedToast("Trail loaded: Hude"))
        val map = Host.map(activity)
        val sun = map.markers.single { it.title == "sun" }
        assertEquals(53.110460, sun.position.latitude, 1e-9)
        assertEquals(8.462750, sun.position.longitude, 1e-9)
        assertEquals(53.110980, map.markers.single { it.title == "Mercury" }.position.latitude, 1e-9)
        assertTrue(map.markers.all { it.isVisible })
        // The first marker is the sun; the rest run from the outermost object inward, Saturn to
        // Mercury, with Ceres among them.
        assertEquals(listOf("Saturn", "Jupiter", "Ceres", "Mars", "Earth", "Venus", "Mercury"), map.markers.drop(1).map { it.title })
        // The Hude file's scale line is 1e9, and at that scale Ceres' circle has a radius of 414
        // m.
        assertEquals(414.0, map.circles.single { (it.tag as CelestialObject).name == "Ceres" }.radius, 1e-9)
        assertTrue(map.circles.all { it.center!!.latitude == 53.110460 })
        assertEquals(53.110460, map.cameraPosition.target.latitude, 1e-9)
        assertTrue(trail.hasFixedStations)
        // The sun button's long click is expected to go unhandled for this trail.
        assertFalse(activity.findViewById<android.view.View>(R.id.sunButton).performLongClick())
        assertTrue(item(menu(activity), "Hude")!!.isChecked)
        val prefs = activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
        // Both the choice and the full downloaded text are stored; the restart test shows the
        // trail coming back without the server.
        assertEquals("hude_de", prefs.getString("currentTrail", ""))
        assertEquals(hude, prefs.getString("wholeText", ""))
        // an orbit is reached on its circle, not at the distance of its marker
        Host.answerLocation(activity, allow = true)
        // Standing on the sun approaches only the central star: Mercury's marker is 0.00052° of
        // latitude (about 58 m) north, so Mercury is not yet reached.
        Host.fix(53.110460, 8.462750)
        assertTrue(trail.centralStar.approached)
        assertEquals(listOf<String>(), trail.trailObjects!!.filter { it.approached }.map { it.name })
        // This point is 0.00052° south of the sun, as far from it as Mercury's marker but on the
        // other side, and it counts as reaching Mercury.
        Host.fix(53.109940, 8.462750)
        assertEquals(listOf("Mercury"), trail.trailObjects!!.filter { it.approached }.map { it.name })
    }

    @Test
    fun failedDownloadsTellWhyAndKeepTheCurrentTrail() {
        val activity = payVersion().get()
        val map = Host.map(activity)
        // The cases are an appended planet entry cut short, a scale that is not a number,
        // unreadable sun coordinates, an unknown object name, and unreadable Mercury coordinates,
        // whose message names the object. The empty file is answered with no body, and no toast
        // text is checked for it.
        val cases = listOf(
            "$hude\nplanet\nmercury" to "The trail data lack a line",
            hude.replace("scale\n1e9", "scale\nhuge") to "The trail data hold a wrong line",
            hude.replace("53.110460 8.462750", "north east") to "The trail data hold a wrong line",
            hude.replace("ceres", "vulcan") to "The trail data hold a wrong line",
            hude.replace("53.110980 8.462750", "x y") to "The trail data hold a wrong line mercury",
            "" to null)
        for ((text, toast) in cases) {
            File(folder.root, "hude_de").writeText(text)
            choose(activity, "Hude")
            if (toast != null) assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // After every failure the trail is still Olbers, and the map holds one circle per
            // visible object of that trail, each tagged with that very object (===).
            assertEquals("Olbers", trail.fileName)
            assertEquals(trail.trailObjects!!.count { it.visibility }, map.circles.size)
            assertTrue(map.circles.all { c -> trail.trailObjects!!.any { it === c.tag } })
        }
        // A deleted file makes the server answer 404, which must give a different message than a
        // server that cannot be reached at all.
        File(folder.root, "hude_de").delete()
        choose(activity, "Hude")
        assertEquals("The trail data could not be loaded", ShadowToast.getTextOfLatestToast())
        setServer("no address")
        choose(activity, "Hude")
        assertEquals("No connection to the trail data", ShadowToast.getTextOfLatestToast())
        assertEquals("Olbers", trail.fileName)
        // the rebuilt trail is the one on the map: walking it reaches Mercury
        Host.answerLocation(activity, allow = true)
        // These are Olbers' sun and a point about 55 m east of it, on Mercury's 57.91 m orbit (see
        // WalkTest).
        Host.fix(53.11933979, 8.807246439)
        Host.fix(53.11933979, 8.808067924)
        assertTrue(trail.trailObjects!!.single { it.name == "Mercury" }.wasApproached)
    }

    @Test
    fun restartReplaysTheStoredTrailWithoutTheNetwork() {
        val first = payVersion()
        choose(first.get(), "Hude")
        // The first activity is destroyed and the server is stopped, so whatever the second launch
        // shows comes from what was stored.
        first.pause().stop().destroy()
        server.stop(0)

        Host.freshProcess()
        val again = Host.launch().get()
        assertEquals("hude_de", currentTrail)
        val map = Host.map(again)
        assertEquals(53.110460, map.markers.single { it.title == "sun" }.position.latitude, 1e-9)
        // There are seven circles, one for each object from Saturn to Mercury.
        assertEquals(7, map.circles.size)
        assertTrue(trail.hasFixedStations)
    }

    @Test
    fun olbersComesBackAtItsOwnScaleAndStaysAfterRestart() {
        // Würzburg is served the Hude text with the scale doubled to 2e9 and its own file name
        // inside.
        File(folder.root, "wuerzburg_de").writeText(hude.replace("scale\n1e9", "scale\n2e9").replace("hude_de", "wuerzburg_de"))
        val first = payVersion()
        val map = Host.map(first.get())
        fun mercury() = map.circles.single { (it.tag as CelestialObject).name == "Mercury" }.radius
        choose(first.get(), "Würzburg")
        // Doubling the scale halves the circles: Mercury's 57.91 m at the Olbers scale becomes
        // 57.91 / 2 = 28.955 m.
        assertEquals(28.955, mercury(), 1e-9)
        choose(first.get(), "Olbers")
        assertEquals(57.91, mercury(), 1e-9)
        // The sun goes back to Olbers' longitude, not to the Hude coordinates that the Würzburg
        // file carried.
        assertEquals(8.807246439, map.markers.single { it.title == "sun" }.position.longitude, 1e-9)
        first.pause().stop().destroy()

        Host.freshProcess()
        Host.launch()
        // After a restart Olbers is still the current trail, at its own scale.
        assertEquals("Olbers", currentTrail)
        assertEquals(57.91, trail.trailObjects!!.single { it.name == "Mercury" }.modeldistance, 1e-9)
    }
}
