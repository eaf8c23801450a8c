/*
 * Tests PlanetActivity's rows, images, tabs and model texts for several objects. info() resets the
 * app state and launches MapsActivity, so that trail holds loaded objects. It then builds an
 * ObjectInfo from the sun or from a named trail object. open() passes that ObjectInfo as the
 * intent extra, sets up the activity and applies insets. Rows are read from the infoList adapter
 * as header and two lines, and tabs are switched with the looper idled.
 */
package com.example.planetenweg

import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PlanetActivityTest {
    private fun open(info: ObjectInfo): PlanetActivity {
        val intent = Intent(Host.app, PlanetActivity::class.java).putExtra("ObjectInfo", info)
        // Insets are applied after setup, the same way Host.launch does it for the map.
        return Robolectric.buildActivity(PlanetActivity::class.java, intent).setup().get().also { Host.insets(it) }
    }

    private fun info(name: String): ObjectInfo {
        Host.freshProcess()
        Host.launch()
        // The sun is not in trailObjects; it comes from centralStar instead. single throws if the
        // name is missing or repeated.
        val obj = if (name == "sun") trail.centralStar else trail.trailObjects!!.single { it.name == name }
        return obj.makeObjectInfo(obj)
    }

    private fun rows(activity: PlanetActivity) = activity.findViewById<ListView>(R.id.infoList).adapter.let { adapter ->
        (0 until adapter.count).map { (adapter.getItem(it) as PlanetActivity.InfoItem).let { row ->
            listOf(row.itemHeader, row.itemFirstLine, row.itemSecondLine) } }
    }

    private fun selectTab(activity: PlanetActivity, position: Int) {
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(position)!!.select()
        Host.idle()
    }

    private fun resourceOf(activity: PlanetActivity, id: Int) =
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    /** The text of the model tab, which the user opens first. */
    private fun modelText(activity: PlanetActivity): String {
        // Tab index 2 is the model tab.
        selectTab(activity, 2)
        return activity.findViewById<TextView>(R.id.modelText).text.toString()
    }

    /**
     * Both INVISIBLE and GONE count as not visible.
     */
    private fun visible(activity: PlanetActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun sunShowsItsDiameterAndATooLargeModel() {
        val activity = open(info("sun"))
        assertEquals(" Sun", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(R.drawable.sunhalphasymbol, shadowOf(activity.findViewById<Toolbar>(R.id.toolbar).logo).createdFromResId)
        assertEquals(R.drawable.sunhalpha, resourceOf(activity, R.id.objectImage))
        assertEquals(R.drawable.universe, resourceOf(activity, R.id.imageView))
        // The sun gets a single Diameter row, and no distance or orbit row.
        assertEquals(listOf(listOf("Diameter", "Reality: 1.39 million km", "Trail: 1.39 m")), rows(activity))

        assertEquals("The sun at the scale of the trail is far larger than this screen.", modelText(activity))
        // For a model too large for the screen, the image stays visible but the arrow is hidden.
        assertEquals(true, visible(activity, R.id.modelImage))
        assertEquals(false, visible(activity, R.id.arrow))
    }

    @Test
    fun planetsShowDistanceDiameterAndOrbitAndTheirModelSize() {
        val earth = open(info("Earth"))
        assertEquals(" Earth", earth.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf(
            listOf("Distance to the sun", "Reality: 150 million km", "Trail: 150 m"),
            listOf("Diameter", "Reality: 12,700 km", "Trail: 1.27 cm"),
            listOf("Orbit", "Orbit period: 365 days", "")), rows(earth))
        assertEquals(false, visible(earth, R.id.longInfo))
        // Tab 1 swaps the row list for the long text.
        selectTab(earth, 1)
        assertEquals(true, visible(earth, R.id.longInfo))
        assertEquals(false, visible(earth, R.id.infoList))
        assertEquals("The Earth at the scale of the trail is shown here in its true size.", modelText(earth))

        val saturn = open(info("Saturn"))
        assertEquals("Saturn at the scale of the trail is larger than this screen.", modelText(saturn))
        // Saturn's picture is wider than high, for its rings
        val model = saturn.findViewById<View>(R.id.modelImage).layoutParams
        // 2.102 / 1.27 ≈ 1.655. The layout's width-to-height ratio must match it within 0.01.
        assertEquals(2.102 / 1.27, model.width.toDouble() / model.height, 0.01)

        val pluto = open(info("Pluto"))
        assertEquals("Orbit period: 248 years", rows(pluto)[2][1])
        assertEquals("Reality: 39.5 AU", rows(pluto)[0][1])
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeTakesTheUprightBackground() {
        val earth = open(info("Earth"))
        assertEquals(R.drawable.universe_upright, resourceOf(earth, R.id.imageView))
        assertEquals(ImageView.ScaleType.FIT_END, earth.findViewById<ImageView>(R.id.objectImage).scaleType)
    }

    @Test
    fun tinyModelsGetTheArrowAndTooSmallOnesNot() {
        val ceres = ObjectInfo("dwarfplanet", "Ceres", "Ceres", "Ceres", "ceres", "", false, 4.14e11,
            9.39e5, 1680.0, null, 414.0, 9.39e-4, null)
        // The Ceres values are built by hand here rather than taken from the trail.
        val shown = open(ceres)
        assertEquals("Ceres at the scale of the trail is shown here in its true size, a tiny dot beside the arrow.", modelText(shown))
        assertEquals(true, visible(shown, R.id.arrow))

        // copy changes only modeldiameter, to 1e-5. This turns the tiny-dot case into the
        // too-small case without an arrow.
        val dot = open(ceres.copy(modeldiameter = 1e-5))
        assertEquals("Ceres at the scale of the trail is too small to be seen on this screen.", modelText(dot))
        assertEquals(false, visible(dot, R.id.arrow))
    }

    @Test
    fun regionsObjectsAndUnknownTypesGetTheirRows() {
        val belt = open(info("asteroid belt"))
        assertEquals(listOf(
            listOf("Distance to the sun", "Reality: 2.7 AU", "Trail: 404 m"),
            listOf("Extent", "Reality: 105 million km", "Trail: 105 m"),
            listOf("Orbit", "Orbit period: 4.6 years", "")), rows(belt))
        // A region has only two tabs.
        assertEquals(2, belt.findViewById<TabLayout>(R.id.tabs).tabCount)
        selectTab(belt, 1)
        assertEquals(true, visible(belt, R.id.longInfo))

        val plain = CelestialObject("comet", "the comet", "the comet", "earth", "", null, true, false, true, 1e12)
        // Worked example: the last argument, 1e12, divided by trailScale 1e9 gives 1000 m, shown
        // as "Trail: 1 km". 1e12 m is about 6.68 AU. A comet type gets only the distance row.
        assertEquals(listOf(listOf("Distance to the sun", "Reality: 6.68 AU", "Trail: 1 km")), rows(open(plain.makeObjectInfo(plain))))

        val unknown = plain.makeObjectInfo(plain).copy(type = "comet")
        // A type the activity does not handle produces a single "Unknown Object" row.
        assertEquals(listOf(listOf("Unknown Object", "", "")), rows(open(unknown)))
    }

    @Test
    fun objectInfoSurvivesAParcel() {
        val info = ObjectInfo("region", "Oort cloud", "the Oort cloud", "the Oort cloud", "oortcloud", "far", true,
            7.48e15, null, 1680.15, 6.7e15, 7480000.0, null, 6.7e6)
        val parcel = Parcel.obtain()
        info.writeToParcel(parcel, 0)
        // Rewinds the parcel so the read starts at the first written value. The assertion relies
        // on ObjectInfo's equals.
        parcel.setDataPosition(0)
        assertEquals(info, ObjectInfo.CREATOR.createFromParcel(parcel))
    }
}
