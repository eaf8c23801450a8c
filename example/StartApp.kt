/*
 * Drives the app under Robolectric the way a user would and prints what the screen shows after
 * each step. The single test launches MapsActivity through Host and answers the location request.
 * If the app asked for its help screen, the test runs that screen on its own controller while the
 * map is paused, then resumes the map. Next it feeds each line of the walk file as a GPS fix.
 * Finally it writes a PNG of the map window. Every step goes through show(), which relies on
 * toastsShown to print only toasts that are new since the previous step.
 */
package com.example.planetenweg

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app in its host, as a user on a phone would: launch, allow location, read the help,
 * then walk the GPS fixes of the file given by -Dwalk (one "latitude longitude" a line).
 * Run: mvn -q test -Dtest=StartApp -Dwalk=example/walk.txt
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Holds how many of the app's shown toasts have already been printed. It carries over between
     * show() calls, so each step lists only the toasts raised since the step before.
     */
    private var toastsShown = 0
    /**
     * Toast text is read from ShadowToast's private field by reflection. If the field is missing,
     * building the test class fails with NoSuchFieldException.
     */
    private val textField = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }

    @Test
    fun start() {
        val maps = Host.launch()
        show("start", maps.get())
        // If the app requested no permission, answerLocation returns without doing anything.
        Host.answerLocation(maps.get(), allow = true)
        show("location allowed", maps.get())

        // the app opened its help screen on the first start
        val helpIntent = Host.startedActivities().firstOrNull { it.component?.className == HelpActivity::class.java.name }
        if (helpIntent != null) {
            // The map is paused before the help screen is set up and resumed after it is
            // destroyed, so the two activities follow the lifecycle order of a foreground switch.
            // Idling afterwards runs the work that resume posted.
            maps.pause()
            val help = Robolectric.buildActivity(HelpActivity::class.java, helpIntent).setup()
            show("help screen", help.get())
            // The safe-call chain makes this a no-op when no dialog is open or the dialog has no
            // positive button.
            ShadowAlertDialog.getLatestAlertDialog()?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
            help.get().onBackPressed()
            help.pause().stop().destroy()
            maps.resume()
            Host.idle()
        }

        // The path is resolved against the working directory, and blank lines are skipped. A line
        // holding one number throws IndexOutOfBoundsException at the destructuring on the next
        // line. A word that is not a number throws NumberFormatException.
        val walk = File(System.getProperty("walk") ?: "example/walk.txt").readLines().filter { it.isNotBlank() }
        for (line in walk) {
            // Only the first two numbers are used; any further numbers on the line are ignored.
            val (latitude, longitude) = line.trim().split(Regex("\\s+")).map { it.toDouble() }
            // Each fix first advances the main looper's clock by three seconds, so a walk of n
            // lines covers 3n simulated seconds.
            Host.fix(latitude, longitude)
            show("GPS fix $latitude $longitude", maps.get())
        }
        screenshot(maps.get())
    }

    private fun show(step: String, activity: Activity) {
        println("== $step")
        // The support action bar's title is preferred, and the activity's title is used when there
        // is no AppCompat bar or no title on it.
        val title = (activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title
        println("on top: ${activity.javaClass.simpleName}, toolbar \"$title\"")
        if (activity is MapsActivity) {
            // Host.map idles the looper until getMapAsync delivers, so the map returned here is
            // already loaded.
            val map = Host.map(activity)
            val camera = map.cameraPosition
            println("camera: ${camera.target.latitude}, ${camera.target.longitude}, zoom ${camera.zoom}")
            for (m in map.markers)
                println("marker \"${m.title}\" at ${m.position.latitude}, ${m.position.longitude} ${if (m.isVisible) "shown" else "hidden"}")
            for (c in map.circles)
                // The radius is printed with two decimals. The colour is the full ARGB int in hex,
                // alpha included, and Integer.toHexString drops leading zeros.
                println("circle radius ${"%.2f".format(c.radius)} m, colour #${Integer.toHexString(c.strokeColor)}")
        }
        val toasts = shadowOf(Host.app).shownToasts
        // Toasts are kept in the order they were shown, so skipping the first toastsShown leaves
        // only the new ones.
        for (toast in toasts.drop(toastsShown)) println("toast: ${textField.get(shadowOf(toast))}")
        toastsShown = toasts.size
        // Only the most recent dialog is inspected, and only while it is still showing. An older
        // dialog hidden behind it is not printed.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("dialog: \"${shadowOf(it).title}\": ${shadowOf(it).message}")
        }
        // Every posted notification is printed at each step, not just new ones, so the service's
        // notification repeats in every block.
        for (n in Host.notifications.allNotifications)
            println("notification: \"${n.extras.getCharSequence("android.title")}\": ${n.extras.getCharSequence("android.text")}")
    }

    private fun screenshot(activity: Activity) {
        val view = activity.window.decorView
        // The decor view must already be laid out. A width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        // For PNG the quality value 100 has no effect, since PNG is lossless. The same file is
        // overwritten on every run.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot of ${activity.javaClass.simpleName}: ${file.path}")
    }
}
