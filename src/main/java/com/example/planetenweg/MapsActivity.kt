/*
 * Runs a scale-model solar system walk on a map. The top-level values hold state shared across the
 * app: the current trail, sun position, model scale, camera focus mode and approach flags. The
 * top-level helpers scale real distances down and format lengths and times for display.
 * MapsActivity restores the saved trail and settings in onCreate, builds the trail through
 * getTrail, starts the location settings check and the foreground service, and plots everything
 * once onMapReady runs. Each location update moves the user marker and lets the trail check which
 * objects are now in reach. Choosing another trail either rebuilds the built-in one or downloads a
 * text description that downloadFinished turns into a new Trail, and state is kept in the
 * "PREFERENCE" shared preferences between starts.
 */
package com.example.planetenweg

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Task

import java.io.BufferedReader
import java.io.StringReader
import java.util.Locale

import kotlin.math.abs
import kotlin.math.log2
import java.math.RoundingMode
import java.text.DecimalFormat

// Constants
const val payVersion = 2
/**
 * appVersion holds one of these values; onCreateOptionsMenu shows only the help menu for
 * basicVersion (0) and specialVersion (3), and builds the trail menu for the other two.
 */
const val advertisingVersion = 1
const val basicVersion = 0
const val specialVersion = 3

/**
 * Saved under the key "focus"; moveMarkerOnMap moves the camera with each location update only in
 * followGreenMan, and onMapReady and getPreferences fall back to focusOnSun when no usable
 * location exists.
 */
const val followGreenMan = 2  // values for focus
const val focusOnGreenMan = 1
const val focusOnSun = 0

/**
 * Size of the per-object arrays below, which are indexed by an object's position in
 * trail.trailObjects.
 */
const val maxNumberOfObjects = 40
/**
 * Return codes of trail.checkDistances; moveMarkerOnMap saves the approach states only when it
 * gets wasApproachedChanged.
 */
const val wasApproachedNotChanged = 0
const val wasApproachedChanged = 1
/**
 * It is also the menu ID that the first trail visited in onCreateOptionsMenu receives, so it
 * indexes that trail in allTrails.
 */
const val olbersTrailId = 0 // trail id of the Olbers trail

// Variables
var trailScale = 1E09 // model scale, see downscale()
/**
 * Defaults used until getTrail or downloadFinished read a saved or downloaded sun position;
 * getPreferences copies the current values into trail.centralStar.
 */
var solarLatitude: Double = 53.11933979 // position of the sun
var solarLongitude: Double = 8.807246439
var appVersion = basicVersion // one of basicVersion, advertisingVersion, payVersion or specialVersion
var focus = focusOnSun // one of focusOnSun, focusOnGreenMan or followGreenMan
/**
 * Index into allTrails, equal to the menu item ID of the checked trail; saved as "currentTrailId".
 */
var currentTrailId = olbersTrailId // id of the current trail
/**
 * Compared with TrailInfo.fileName to detect a new menu choice; the value "Olbers" selects the
 * built-in trail that getTrail assembles locally.
 */
var currentTrail = "Olbers" // name of the current trail
/**
 * Read from preferences and copied into trail.centralStar.wasApproached by getPreferences.
 */
var sunApproached = false
/**
 * True once the user has switched location off or denied it; placeMarkerOnMap, moveMarkerOnMap,
 * setUpMap and createLocationRequest return at once while it is set. Persisted as
 * "geolocationRefused".
 */
var geolocationRefused = false
/**
 * Zoom used by cameraOnSun and after a downloaded trail loads; also the starting value of
 * currentZoom before preferences are read.
 */
var zoomDefault = 15F
/**
 * Number of trail objects besides the central star, counted in getTrail and downloadFinished while
 * they hand out notification IDs.
 */
var actualNumberOfObjects = 0
/**
 * Given a placeholder in getPreferences during onCreate when still unset, then replaced by every
 * location update.
 */
lateinit var lastLocation: Location

/**
 * Approach flags by object position; onDialogPositiveClick clears them all when the sun is moved.
 */
var wasApproachedStates = BooleanArray(maxNumberOfObjects)
lateinit var trail: Trail // the current trail
/**
 * Saved coordinates by object position; getPreferences restores them only for objects whose marker
 * flag is false, and the preference setters save them only for objects already approached.
 */
var objectLongitudes = DoubleArray(maxNumberOfObjects)
var objectLatitudes = DoubleArray(maxNumberOfObjects)

/**
 * The second argument is the number of units per meter (per day for days and years), so 1 m
 * corresponds to 100.0 cm or 0.001 km.
 */
val meter = Unit(MyStrings.meter, 1.0)
val centimeter = Unit(MyStrings.centimeter, 100.0)
val millimeter = Unit(MyStrings.millimeter, 1000.0)
val micrometer = Unit(MyStrings.micrometer, 1000000.0)
val kilometer = Unit(MyStrings.kilometer, 0.001)
val au = Unit(MyStrings.au, 6.684587122268445e-12) // astronomical units per meter
val ly = Unit(MyStrings.ly, 1.0570008340246154e-16) // light years per meter
val days = Unit(MyStrings.days, 1.0)
val years = Unit(MyStrings.years, 0.0027378031113547826) // years per day

/**
 * Maps a real distance in meters to the model: with trailScale 1E09, 1.496E11 m becomes 149.6 m on
 * the ground.
 */
fun downscale(x: Double) = x / trailScale

/**
 * Chooses the unit by size and divides into it, returning the quantity, a spacer that carries the
 * million or billion word when needed, and the unit. Example: 2.5E11 m lies between 1.5E11 and
 * 5E15, so 2.5E11 / 1.495978707E11 gives about 1.67 au; 5E8 m lands in the kilometer branch as
 * 500000 km.
 */
fun niceLengthValueOf(x: Double): Value =
        if (x < 0.001) Value(x * 1E06, " ", micrometer)
    else if (x < 0.01) Value(x * 1000.0, " ", millimeter)
    else if (x < 1.0) Value(x * 100.0, " ", centimeter)
    else if (x < 1000.0) Value(x, " ", meter)
    else if (x < 1E09) Value(x / 1000.0, " ", kilometer)
    else if (x < 1.5E11) Value(x / 1E09, " " + MyStrings.million + " ", kilometer)
    else if (x < 5E15) Value(x / 1.495978707E11, " ", au)
    else if (x < 9.4607304725808E21) Value(x / 9.4607304725808E15, " ", ly)
    else if (x < 9.4607304725808E24) Value(x / 9.4607304725808E21, " " + MyStrings.million + " ", ly)
    else Value(x / 9.4607304725808E24, " " + MyStrings.billion + " ", ly)

/**
 * Takes a duration in days and keeps days below 732, years above; 686.98 stays 686.98 days while
 * 4332.0 becomes 4332.0 / 365.25636042, about 11.86 years.
 */
fun niceTimeValueOf(x: Double): Value =
         if (x < 732.0) Value(x,      " ", days)
    else if (x < 3.6525636042E08)  Value(x / 365.25636042, " ", years)
    else if (x < 3.6525636042E11) Value(x / 3.6525636042E08, " " + MyStrings.million + " ", years)
           else Value(x / 3.6525636042E11, " " + MyStrings.billion + " ", years)

/**
 * Rounds with round(3), writes the rounded quantity back into x, then formats with digit grouping
 * and up to three decimals; 1.6711 becomes "1.67" followed by the numeral and the unit name.
 */
fun lengthValueOf(x: Value): String =  with(x) {
    val formatter = DecimalFormat("#,###.###")
    quantity = quantity.round(3)
    formatter.roundingMode = RoundingMode.HALF_UP
    formatter.format(quantity) + numeral + unit.name
}

/**
 * Values from 0 to 10 keep two significant digits, all others three, before formatting with at
 * most two decimals; 11.86 becomes 11.9 and 1.88 becomes 1.9.
 */
fun timeValueOf(x: Value): String =  with(x) {
    val formatter = DecimalFormat("#,###.##")
    if (quantity >= 0 && quantity <= 10) quantity = quantity.round(2)
    else quantity = quantity.round(3)
    formatter.roundingMode = RoundingMode.HALF_UP
    formatter.format(quantity) + numeral + unit.name
}

// rounds to the given number of significant digits
fun Double.round(decimals: Int): Double {
    // factor becomes 10^decimals, and the loop below raises div to the smallest power of ten above
    // the value, so value / div falls in [0.1, 1) for values of 1 and up.
    var factor = 1.0
    for (i in 0 until decimals) factor *= 10.0
    var div = 1.0
    while (this / div >= 1) {
        div *= 10
    }
    // Scales to a fraction, keeps the wanted digits and scales back: 1234.5678.round(3) has div
    // 10000, rint(123.45678) = 123, giving 1230.0. Values below 1 keep div at 1, so
    // 0.12345.round(3) gives 0.123, counting decimal places. Math.rint sends exact halves to the
    // even neighbour.
    return Math.rint(this / div * factor) / factor * div
}


//==============================================================
// Allgemeine Notes:
// =====>  es wird an vielen Stellen auf die erste Planetenwegroute (Olbers) verwiesen (an anderen Stellen aber nicht!!!)
//==============================================================

class MapsActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCircleClickListener, SunPositionDialogFragment.SunPositionDialogListener,
        AsyncResponse {

    /**
     * Request codes checked by onRequestPermissionsResult and onActivityResult to recognise the
     * answer to the permission request and to the location settings dialog.
     */
    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
        private const val REQUEST_CHECK_SETTINGS = 2
    }

    //==================================================================================================================
    // initialize vars and vals


    private var mapIsReady = false
    /**
     * Persisted as "currentZoom"; the zoom buttons and onCircleClick keep it between 1 and 21.
     */
    private var currentZoom: Float = zoomDefault
    /**
     * Assigned in onMapReady; code that can run before that checks mapIsReady first.
     */
    private lateinit var map: GoogleMap
    /**
     * Camera target written by setPreferences and read back in onMapReady, where a saved value
     * takes precedence over the focus mode.
     */
    private lateinit var lastCameraPosition: LatLng

    /**
     * Created once by placeMarkerOnMap and afterwards only moved, hidden or shown, so
     * isInitialized tells whether a user position was ever drawn.
     */
    private lateinit var myLocationMarker: Marker
    private lateinit var locationCallback : LocationCallback
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Set by createLocationRequest and used by startLocationUpdates when updates are requested.
     */
    lateinit var locationRequest: LocationRequest
    /**
     * True while fused location updates are requested; onCircleClick adds the distance to the user
     * only then, and onDialogPositiveClick switches location on first when it is false.
     */
    private var locationUpdateState = false
    /**
     * Set before a user-triggered change so the next onLocationAvailability call returns early; it
     * is cleared there and in both result handlers.
     */
    var changeByButton = false      // blocks erroneous position services messanges in location callback

    /**
     * When true, onDestroy also stops the foreground service and cancels all notifications; set by
     * onBackPressed and by a kill request seen in onResume.
     */
    var realTerminate = false
    /**
     * True while the user marker is shown; cameraOnLocation refuses to act when it is false. Saved
     * together with geolocationRefused.
     */
    var greenMan = false
    /**
     * Registered in configureReceiver and unregistered, then set to null, in onDestroy.
     */
    var receiver : BroadcastReceiver? = null


    //==================================================================================================================
    //  Define menus (manual version)
    //==================================================================================================================
    var message : String = ""

    /**
     * Rebuilt on every onCreateOptionsMenu; each TrailInfo's position here equals its menu item
     * ID, which onOptionsItemSelected uses as the index.
     */
    var allTrails = listOf<TrailInfo>()

    // define Trail (Planetenweg) objects:

    //------------------------------------------------------------------------------------------------------------

    val olbers = TrailInfo("Olbers", "Olbers", 1e9)
    /**
     * The built-in trail gets its own country and state level, with the same name in all three
     * languages.
     */
    val olbersState =  TrailStateMenu( LanguageTranslations(arrayOf("Olbers", "Olbers", "Olbers")), listOf(olbers))
    val olbersCountry = TrailCountryMenu( LanguageTranslations(arrayOf("Olbers", "Olbers", "Olbers")), listOf(olbersState))

    /**
     * Trails loaded by download; onOptionsItemSelected takes trailScale from the chosen entry's
     * scale and passes its fileName to getTrail.
     */
    val hude = TrailInfo("Hude", "hude_de", 1e9)
    val wuerzburg = TrailInfo("W\u00fcrzburg", "wuerzburg_de", 2e9)
    val gundremmingen = TrailInfo("Gundremmingen", "gundremmingen_de", 1.74e9)
    val landsberg = TrailInfo("Landsberg", "landsberg_de", 1.70e9)
    val kaufbeuren = TrailInfo("Kaufbeuren", "kaufbeuren_de", 1e9)
    val wernigerode = TrailInfo("Wernigerode", "wernigerode_de", 1e9)

    //------------------------------------------------------------------------------------------------------------
    val bayernName = arrayOf("Bavaria", "Bayern", "Baviera")
    /**
     * Each name array lists the same three languages in the same order, as handed to
     * LanguageTranslations.
     */
    val niedersachsenName = arrayOf("Lower Saxony", "Niedersachsen", "Baja Sajonia")
    val sachsenAnhaltName = arrayOf("Saxony-Anhalt", "Sachsen-Anhalt", "Sajonia-Anhalt")
    val deutschlandName = arrayOf("Germany", "Deutschland", "Alemania")

    /**
     * Trails are listed in menu order, and this order decides the IDs that onCreateOptionsMenu
     * hands out.
     */
    val bayern = TrailStateMenu( LanguageTranslations(bayernName), listOf(wuerzburg, gundremmingen, landsberg, kaufbeuren))
    val niedersachsen = TrailStateMenu( LanguageTranslations(niedersachsenName), listOf(hude))
    val sachsenAnhalt = TrailStateMenu( LanguageTranslations(sachsenAnhaltName), listOf(wernigerode))

    val deutschland = TrailCountryMenu( LanguageTranslations(deutschlandName), listOf(bayern, niedersachsen, sachsenAnhalt))
    /**
     * Top level of the trail menu; the built-in trail comes first, so it is the first trail
     * visited and receives ID 0.
     */
    val trailMenu = TrailMenu( listOf(olbersCountry, deutschland))



    /**
     * Builds the trail menu at run time from trailMenu, giving each trail item a running ID that
     * is also its index in allTrails, and links each TrailInfo to its MenuItem so the check mark
     * can be moved later.
     */
    @SuppressLint("ApplySharedPref")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // basicVersion (0) and specialVersion (3) get only the help menu and no trail selection.
        if(appVersion == 0 || appVersion == 3)  {
            menuInflater.inflate(R.menu.main_help_menu, menu)
            return true
        }
        menuInflater.inflate(R.menu.main_actions, menu)

        // menu preparations for the planets and their color
        var s = 0 // identicator for trails
        // s counts trails across all branches in visiting order, so the first trail reached gets 0
        // and each later one the next number; k always equals i, and l and m follow j and t the
        // same way, and the loops index with these copies.
        var k = 0 // identicator for countries
        // Top-level item from the menu resource; its submenu receives all countries.
        val menuItem = menu.findItem(R.id.selection_menu)  // top level menu (only one item in this version)
        menuItem.title = "Trails Available"

        // Cleared first because the menu can be created again; without this, positions would no
        // longer match the new IDs.
        allTrails = listOf()       // list of all Planet Menu items (das sieht recht merkwürdig aus, aber geht)

        // now create all the submenusand items ...
        for( i in 0 until trailMenu.items.size) {
            // A country flagged as a submenu gets its own submenu filled from its states;
            // otherwise its singleTrail is added directly.
            if(trailMenu.items[i].isSubMenu) {
                // Country submenus use group R.id.countries with the country index as ID and
                // order; onOptionsItemSelected passes them on because they have submenus.
                val overSubMenu = menuItem.subMenu.addSubMenu(R.id.countries, k, k, trailMenu.items[k].visibleName)
                var l = 0
                for( j in 0 until trailMenu.items[k].subItems.size) {
                    // A state flagged as a sub-submenu gets a further submenu holding its trails;
                    // otherwise its singleTrail is added as a checkable item under the country.
                    if(trailMenu.items[k].subItems[j].isSubSubMenu) {
                        val subMenu = overSubMenu.addSubMenu(l, l, l, trailMenu.items[k].subItems[j].visibleName)
                        var m = 0
                        for( t in 0 until trailMenu.items[k].subItems[l].subSubItems.size) {
                            // Trail item with group and order m and ID s; checkable so the
                            // selected trail shows a mark.
                            val menu =  subMenu.add(m, s, m, trailMenu.items[k].subItems[l].subSubItems[m].name)
                            menu.isCheckable = true
                            // Links the TrailInfo to its MenuItem; onOptionsItemSelected moves the
                            // check mark through these links.
                            trailMenu.items[k].subItems[l].subSubItems[m].item = menu
                            allTrails += trailMenu.items[k].subItems[l].subSubItems[m]
                            // Checks the item whose ID equals the restored currentTrailId.
                            if(s == currentTrailId) menu.isChecked = true
                            s++
                            m++
                        }
                    }
                    else if(!trailMenu.items[k].subItems[j].isSubSubMenu) {
                        // Single-trail state added straight under the country, taking the next ID
                        // s.
                        val menu = overSubMenu.add(l, s, l, trailMenu.items[k].subItems[j].visibleName)
                        menu.isCheckable = true
                        trailMenu.items[k].subItems[l].singleTrail.item = menu
                        allTrails += trailMenu.items[k].subItems[l].singleTrail
                        if(s == currentTrailId) menu.isChecked = true
                        s++
                    }
                    l++
                }
            }
            else if(!trailMenu.items[k].isSubMenu) {
                // Single-trail country added straight under the top item, again taking the next s.
                val menu = menuItem.subMenu.add(R.id.countries, s, k, trailMenu.items[k].visibleName)
                menu.isCheckable = true
                trailMenu.items[k].singleTrail.item = menu
                allTrails += trailMenu.items[k].singleTrail
                if(s == currentTrailId) {
                    menu.isChecked = true
                }
                s++
            }
            k++
        }

        return true  // if this is false, then planet menu doesen't show up

    } // end onCreateOptionsMenu()

    //==================================================================================================================
    //  Handle menu items
    //==================================================================================================================

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Help opens HelpActivity with firstCall false, unlike the first-run call in onCreate.
        if(item.itemId == R.id.action_help) {
            val helpIntent = Intent(this, HelpActivity::class.java)
            helpIntent.putExtra ("firstCall", false)
            helpIntent.flags = 0
            startActivity(helpIntent)
            return true
        }

        // If the currently selected item is a submenu, do nothing:
        if( item.hasSubMenu()) return super.onOptionsItemSelected(item)

        // if another Trail is chosen, on screen and in preferences:

        if( currentTrail != allTrails[item.itemId].fileName) {

            // hide all markers of current Planetenweg and load stations of next one
            trail.removeMarkers()
            // Set before getTrail and plotOnMap run, so anything that calls downscale during them
            // already uses the new model scale.
            trailScale = allTrails[item.itemId].scale
            // For a trail other than Olbers this also starts a download; downloadFinished replaces
            // trail again once the data arrives.
            getTrail(allTrails[item.itemId].fileName)
            trail.plotOnMap(map, this)

            // if Olbers is chosen, go to default location and check only the Olbers menu item
            when(trail.fileName) {
                "Olbers" -> {
                    // Choosing Olbers moves the check mark to the Olbers item, resets the ID to
                    // olbersTrailId, centres on its sun and saves the state.
                    allTrails[currentTrailId].item.isChecked = false
                    currentTrailId = olbersTrailId
                    olbers.item.isChecked = true
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(trail.centralStar.coordinates, currentZoom))
                    setPreferences()
                }
                // Matches when the trail from getTrail carries the selected file name; the check
                // mark and currentTrailId move to the chosen item before saving.
                allTrails[item.itemId].fileName -> {
                    allTrails[currentTrailId].item.isChecked = false
                    item.isChecked = true
                    currentTrailId = item.itemId
                    setPreferences()
                }
            }
        }

        // Reached for every non-help item, including submenu parents and a reselected current
        // trail.
        return super.onOptionsItemSelected(item)

    } // end onOptionsItemSelected()

    //==================================================================================================================
    //  Button functions for three main fct. plus & minus, sun, location
    //==================================================================================================================


    fun zoomPlus(view: View) {
        // Reads the live zoom and centre because map gestures may have changed them since the last
        // press.
        currentZoom = map.cameraPosition.zoom
        val center = map.cameraPosition.target
        // Upper bound 21: a zoom of 20.4 steps to 21.0, not 21.4, and at 21 the press does
        // nothing.
        if (currentZoom >= 21.0f) return
        when {
            currentZoom >= 20.0f -> currentZoom = 21.0f
            else -> currentZoom += 1.0f
        }
        // Haptic CONTEXT_CLICK is available only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, currentZoom))
        // Saves focus and zoom so the next start opens at the same zoom.
        setFocusPreferences()
    }

    /**
     * Mirror of zoomPlus with a floor of 1: 1.6 steps to 1.0, and at 1.0 nothing happens.
     */
    fun zoomMinus(view: View) {
        currentZoom = map.cameraPosition.zoom
        val center = map.cameraPosition.target
        if (currentZoom <= 1.0f) return
        when {
            currentZoom <= 2.0f -> currentZoom = 1.0f
            else -> currentZoom -= 1.0f
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, currentZoom))
        setFocusPreferences()
    }

    /**
     * Switches to focusOnSun and resets the zoom to zoomDefault before centring on the central
     * star, then saves both.
     */
    @Suppress("UNUSED_PARAMETER")
    fun cameraOnSun(view: View) {
        focus = focusOnSun
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        }
        val toast = Toast.makeText(this, getString(R.string.FocusOnSun), Toast.LENGTH_SHORT)
        toast.show()
        currentZoom = zoomDefault
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(trail.centralStar.coordinates, currentZoom))
        setFocusPreferences()
    }

    /**
     * Needs a shown user marker and location not refused; lastLocation holds the newest update or
     * the value restored in getPreferences.
     */
    fun cameraOnLocation(view: View) {

        if(!greenMan) {
            val toast = Toast.makeText(this, getString(R.string.noGreenMan), Toast.LENGTH_LONG)
            toast.show()
            return
        }
        if(geolocationRefused) return

        // focusOnSun keeps the camera on the sun, focusOnGreenMan centres once on the location, and
        // followGreenMan follows every update (see moveMarkerOnMap). Presses cycle
        // focusOnSun→focusOnGreenMan→followGreenMan→focusOnGreenMan→followGreenMan.
        when(focus) {
            focusOnSun -> focus = focusOnGreenMan
            focusOnGreenMan ->  focus = followGreenMan
            else ->  focus = focusOnGreenMan
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        }
        val toast = Toast.makeText(this,
                if(focus == followGreenMan) { getString(R.string.FollowGreenMan)
                                 } else  { getString(R.string.FocusOnGreenMan)
                                 },
                Toast.LENGTH_SHORT)
        toast.show()

        // Centres on the last known position with the current zoom in both location modes;
        // continued following happens in moveMarkerOnMap.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lastLocation.latitude, lastLocation.longitude), currentZoom))
        setFocusPreferences()

    }

    //**************************************************************************************************

    //==================================================================================================================
    //  Sun position change functions
    //==================================================================================================================

    private fun confirmSunPosition() {

        // The answer arrives through onDialogPositiveClick or onDialogNegativeClick.
        val dialog = SunPositionDialogFragment()
        dialog.show(supportFragmentManager, "SunPosition")

    }

    /**
     * Moves the sun to the user's last position. Location is switched on first if needed, all
     * approach flags are cleared because every distance changes, markers are redrawn around the
     * new sun, and the flags and sun position are saved.
     */
    override fun onDialogPositiveClick(dialog: DialogFragment) {
        if(!locationUpdateState) {
            switchOnGeolcation()
        }
        setGeolocationPreferences()
        trail.centralStar.coordinates = LatLng(lastLocation.latitude, lastLocation.longitude)
        solarLatitude = lastLocation.latitude
        solarLongitude = lastLocation.longitude
        // Index i matches wasApproachedStates and the "wasApproached$i" preference keys.
        for((i, obj) in trail.trailObjects!!.withIndex()) {
            obj.wasApproached = false
            wasApproachedStates[i] = false
        }
        trail.removeMarkers()
        trail.plotOnMap(map, this)
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(trail.centralStar.coordinates, currentZoom))
        // Saves the flags and the new sun coordinates, also under the Olbers keys when that trail
        // is active.
        setObjectPreferences()
    }

    // Nothing to do when the sun position change is declined
    override fun onDialogNegativeClick(dialog: DialogFragment) {
    }

    /**
     * Re-enables location: clearing geolocationRefused lets createLocationRequest and setUpMap get
     * past their guards, and changeByButton makes the next availability callback return early.
     */
    fun switchOnGeolcation() {
        changeByButton = true
        geolocationRefused = false
        createLocationRequest()
        setUpMap()
    }

    //==================================================================================================================
    //  Reveiver declaration/setup etc.
    //==================================================================================================================

    private fun configureReceiver() {

        // IntentFilter für Intent actions festlegen
        val filter = IntentFilter()
        // Both action names are delivered to MyReceiver, which treats them alike.
        filter.addAction("killProcess")
        filter.addAction("showGreenMan")

        // Receiver anlegen und registrieren
        receiver = MyReceiver()
        // Registered here during onCreate and unregistered in onDestroy.
        registerReceiver(receiver, filter)
    }

    /*
    Öffnet die Objektinfo, wenn das Objekt erreicht ist oder schon erreicht wurde,
    und entfernt die zugehörige Notification
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        // Returning false keeps the map's default marker handling in every case.
        if (marker == null) return false
        // Only trail markers carry a CelestialObject tag; the user marker is created without one
        // and ends here.
        if (marker.tag == null) return false
        val obj = marker.tag as CelestialObject
        // Details open only for objects reached now or earlier.
        if (obj.approached || obj.wasApproached) {
            val objectInfo = obj.makeObjectInfo(obj)
            val i = Intent(this, PlanetActivity::class.java)
            i.putExtra("ObjectInfo", objectInfo)
            i.type = objectInfo.name
            i.flags = 0
            val manager =   getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Also cancels the object's approach notification, found by the notificationId set in
            // getTrail or downloadFinished.
            manager.cancel(obj.notificationId)
            startActivity(i)
        }
        return false
    }


    // Inform user, when a Circle was clicked
    override fun onCircleClick(circle: Circle?) {

        // Zooms to fit the clicked orbit, shows its radius and the user's distance from it, and
        // highlights the circle for 3.8 s.
        if (circle != null) {
            val obj = circle.tag as CelestialObject
            // Invisible circles are ignored.
            if(!circle.isVisible) return
            // Zoom drops by 1 for each doubling of the radius: 500 m gives 15.2, 4000 m gives 15.2
            // - 3 = 12.2.
            val Zoom =  (15.2 - log2( (circle.radius) / 500.0 )).toFloat()
            // Clamped to the same 1 to 21 range the zoom buttons use.
            currentZoom = if(Zoom > 21.0f) 21.0f else if(Zoom < 1.0f) 1.0f else Zoom
            map.animateCamera(CameraUpdateFactory.zoomTo(currentZoom))
            setFocusPreferences()
            val distance = FloatArray(3)
            val n = niceLengthValueOf( circle.radius)
            val valueText = lengthValueOf(n)
            var circleText = getString(R.string.orbitOf) + obj.nameDativ + "\n" + getString(R.string.distanceToSun)+ ": " + valueText
            // The distance line is added only while updates run, since lastLocation can otherwise
            // be a saved or placeholder value.
            if(locationUpdateState) {
                Location.distanceBetween(
                        lastLocation.latitude, lastLocation.longitude,
                        trail.centralStar.coordinates!!.latitude, trail.centralStar.coordinates!!.longitude, distance)
                // distance[0] is the user's distance from the sun, so the gap to the orbit is its
                // difference from the radius: 800 m from the sun and a 500 m orbit give 300 m.
                circleText +=  "\n"+ getString(R.string.distanceToLocation) + ": " + lengthValueOf(niceLengthValueOf(abs(distance[0]-circle.radius)))
            }
            val toast = Toast.makeText(this, circleText, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            // Keeps the stroke's RGB and limits the alpha byte to at most 0x15, giving a faint
            // fill in the orbit colour.
            circle.fillColor = circle.strokeColor and (0x15_FF_FF_FF)
            circle.strokeWidth = 3 * circle.strokeWidth
            // After 3.8 s the fill is cleared, the width divided back by 3 and the trail
            // replotted.
            Handler().postDelayed({
                circle.fillColor = Color.TRANSPARENT
                circle.strokeWidth = circle.strokeWidth / 3
                trail.removeMarkers()
                trail.plotOnMap(map, this)
            }, 3800)
        }
    }

    //**************************************************************************************************
    //**************************************************************************************************

    //**************************************************************************************************
    //**************************************************************************************************
    //  on Create()
    //**************************************************************************************************

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // API 19 and 20 use a translucent status bar; API 21 and later clear the translucent flags
        // again and draw the bar backgrounds themselves, with a blue navigation bar and a
        // transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)

        // Lays content out behind the status bar; the insets listener below pads the toolbar to
        // compensate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false)
            setWindowFlag(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, true)
            window.navigationBarColor = resources.getColor(R.color.myBlue)
            window.statusBarColor = Color.TRANSPARENT
        }

        setContentView(R.layout.activity_maps)

        //**************************************************************************************************

        realTerminate = false
        // Set again by onMapReady; until then getTrail and setUpMap skip map work.
        mapIsReady = false

        // Get preferences
        val prefs = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
        // Name and ID are read before getTrail, which needs the name; getPreferences reads them
        // again with the rest.
        currentTrail = prefs.getString("currentTrail", "Olbers").toString()
        currentTrailId = prefs.getInt("currentTrailId", olbersTrailId)
        // trail must exist before getPreferences, which writes into trail.centralStar and walks
        // trail.trailObjects.
        trail = getTrail(currentTrail)
        getPreferences()

        // Starts the location settings check; its listeners run on the main thread only after
        // onCreate returns, by which time fusedLocationClient and locationCallback are set.
        createLocationRequest()

        // Help is shown on the very first start only, and the flag is cleared right after.
        val isFirstRun = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("isFirstRun", true)
        if(isFirstRun) {
            val helpIntent = Intent(this, HelpActivity::class.java)
            helpIntent.putExtra ("firstCall", true)
            helpIntent.flags = 0
            startActivity(helpIntent)
        }
        getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).apply()

        // Declaration of Toolbar setting for edge to edge display
        val view = findViewById<View>(R.id.map_content)
        // Pads the toolbar by the top system inset, installs it as the action bar, and returns the
        // insets as consumed.
        ViewCompat.setOnApplyWindowInsetsListener( view,
            object  : OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                    Log.d("topInset", insets.systemWindowInsetTop.toString())
                    Log.d("bottomInset", insets.systemWindowInsetBottom.toString())
                    val toolbar = findViewById<Toolbar>(R.id.map_toolbar)
                    toolbar.setPadding(0, insets.systemWindowInsetTop, 0, 0)
                    setSupportActionBar(findViewById(R.id.map_toolbar))
                    return insets.consumeSystemWindowInsets()
                }
            }
        )

        configureReceiver()

        // Handle long click on Sun button
        val sunButton = findViewById<ImageButton>(R.id.sunButton)
        // Long-press on the sun button offers to move the sun to the user; for trails with fixed
        // stations, such as downloaded ones, it returns false and leaves the press unhandled.
        sunButton.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(clickedView: View?): Boolean {
                clickedView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                if(trail.hasFixedStations) return false
                confirmSunPosition()
                return true
            }
        })

        // Handle long click on geolocation button
        val locationButton = findViewById<ImageButton>(R.id.locationButton)
        // Long-press toggles location: when refused it is switched on again, otherwise the marker
        // is hidden, both update sources stop, the notification shows the down text and location
        // counts as refused; both paths save the choice.
        locationButton.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(clickedView: View?): Boolean {
                clickedView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // Set first so the next availability callback is skipped.
                changeByButton = true
                if(geolocationRefused) {
                    switchOnGeolcation()
                }
                else {
                    removeMarkerFromMap()
                    fusedLocationClient.removeLocationUpdates(locationCallback)
                    ForegroundService.removeForegroundLocationUpdates()
                    locationUpdateState = false
                    ForegroundService.updateNotification(getString(R.string.FGNotificationDown))
                    geolocationRefused = true
                }
                setGeolocationPreferences()
                return true
            }
        })

        // onMapReady is called asynchronously once the map exists.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Initialise fused location services
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Create Location callback
        locationCallback = object : LocationCallback() {
            // Each result replaces lastLocation with the newest position and moves the marker.
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                lastLocation = locationResult.lastLocation
                moveMarkerOnMap(LatLng(lastLocation.latitude, lastLocation.longitude))
            }

            override fun onLocationAvailability(availability: LocationAvailability?) {
                super.onLocationAvailability(availability)


                // One callback after a user-triggered change is ignored, and the flag is cleared.
                if(changeByButton) {
                    changeByButton = false
                    return
                }

                // When GPS or the network provider is off, location is shut down as if the user
                // had refused it, and the state is saved.
                if(!isLocationServiceOn()) {
                    geolocationRefused = true
                    removeMarkerFromMap()
                    fusedLocationClient.removeLocationUpdates(locationCallback)
                    ForegroundService.removeForegroundLocationUpdates()
                    locationUpdateState = false
                    ForegroundService.updateNotification(getString(R.string.FGNotificationDown))
                    setGeolocationPreferences()
                }
            }

        }
        // Creates the "planets" notification channel on API 26 and later, before the foreground
        // service is started.
        createNotificationChannel()

        // Foreground service
        if(geolocationRefused) ForegroundService.startService(this, getString(R.string.FGNotificationDown))
        else ForegroundService.startService(this, getString(R.string.FGNotificationUp))

        // Store the initial geolocation preferences on first run
        if(isFirstRun) setGeolocationPreferences()


    } // End oncreate()

    /**
     * Sets or clears the given window flag bits and writes the attributes back to the window.
     */
    @Suppress("SameParameterValue")
    private fun setWindowFlag(bits: Int, on: Boolean) {
        val winParams = window.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        window.attributes = winParams
    } // End setWindowFlag


    //**************************************************************************************************
    //**************************************************************************************************

    override fun onStart() {
        super.onStart()
    } // End onStart()

    /**
     * An intent with category returnFromForeground and an intentCheck of "killProcess" finishes
     * the activity with realTerminate set, so onDestroy also stops the service and clears
     * notifications.
     */
    override fun onResume() {
        super.onResume()
        val bundle = intent.extras
        // A category set printed as "{returnFromForeground}" matches only when that is its sole
        // category. A null set gives null and does not match.
        val category = intent.categories?.toString()
        if( bundle != null && category == "{returnFromForeground}") {
            val check = bundle.getString("intentCheck")
            if(check == "killProcess")  {
                realTerminate = true
                finish()
            }
        }
    } // End onResume()

    /**
     * Restores the remaining saved state into the globals and the current trail; it must run after
     * getTrail because it writes into trail.centralStar and the trail objects.
     */
    @SuppressLint("ApplySharedPref")
    private fun getPreferences() {
        val prefs = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
        if (prefs != null) {
            // Here reconstruct variables from preferences
            currentTrail = prefs.getString("currentTrail", "Olbers").toString()
            currentTrailId = prefs.getInt("currentTrailId", olbersTrailId)
            geolocationRefused = prefs.getBoolean("geolocationRefused", false)
            greenMan = prefs.getBoolean("greenMan", false)
            // Sun coordinates come from the globals that getTrail just read from preferences.
            trail.centralStar.coordinates = LatLng(solarLatitude, solarLongitude)
            sunApproached = prefs.getBoolean("sunApproached", false)
            trail.centralStar.wasApproached = sunApproached
            // May be reset to focusOnSun below or in onMapReady when no usable location exists.
            focus = prefs.getInt("focus", focusOnSun)
            // The placeholder at 0,0 with focusOnSun is overwritten right away by the saved location,
            // or by the sun coordinates when none was saved.
            if(!::lastLocation.isInitialized) {
                lastLocation = Location("default location")
                lastLocation.latitude = 0.0
                lastLocation.longitude = 0.0
                focus = focusOnSun
            }
            lastLocation.latitude = prefs.getDouble("locationLatitude", solarLatitude)
            lastLocation.longitude = prefs.getDouble("locationLongitude", solarLongitude)
            // Falls back to the current value, zoomDefault on a first start.
            currentZoom = prefs.getFloat("currentZoom", currentZoom)
            actualNumberOfObjects = prefs.getInt("actualNumberOfObjects", actualNumberOfObjects)
            // Position i ties each object to its "wasApproached$i", "latitude$i" and "longitude$i"
            // keys.
            for((i, obj) in trail.trailObjects!!.withIndex()) {
                trail.trailObjects!![i].wasApproached = prefs.getBoolean("wasApproached$i", false)
                // Stored coordinates are restored only for objects whose marker flag is false.
                if(!trail.trailObjects!![i].marker) {
                    objectLatitudes[i] = prefs.getDouble("latitude$i", 0.0)
                    objectLongitudes[i] = prefs.getDouble("longitude$i", 0.0)
                }
            }
        }
    } // End getPreferences()

    /**
     * Saves the whole state; called after menu changes, in onPause and in onDestroy. Each apply()
     * commits everything put into the editor so far, including entries put without their own
     * apply.
     */
    @SuppressLint("ApplySharedPref")
    private fun setPreferences() {
        val editor = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
            if (editor != null) {

                editor.putInt("currentTrailId", currentTrailId).apply()
                editor.putString("currentTrail", currentTrail).apply()
                // The built-in trail keeps its sun under separate keys, so getTrail can restore it
                // after another trail has stored its sun under solarLatitude and solarLongitude.
                if(currentTrail == "Olbers") {
                    editor.putDouble("solarLatitudeOlbers", trail.centralStar.coordinates!!.latitude).apply()
                    editor.putDouble("solarLongitudeOlbers", trail.centralStar.coordinates!!.longitude).apply()
                }
                editor.putDouble("solarLatitude", trail.centralStar.coordinates!!.latitude).apply()
                editor.putDouble("solarLongitude", trail.centralStar.coordinates!!.longitude).apply()
                // The camera target is saved only once the map exists; the following apply() calls
                // commit these two entries.
                if(mapIsReady) {
                    lastCameraPosition = map.cameraPosition.target
                    editor.putDouble("lastCameraLatitude", lastCameraPosition.latitude)
                    editor.putDouble("lastCameraLongitude", lastCameraPosition.longitude)
                }
                // lastLocation is written only if it was ever set.
                if(::lastLocation.isInitialized) {
                    editor.putDouble("locationLatitude", lastLocation.latitude).apply()
                    editor.putDouble("locationLongitude", lastLocation.longitude).apply()
                }
                editor.putInt("actualNumberOfObjects", actualNumberOfObjects).apply()
                for((i, obj) in trail.trailObjects!!.withIndex()) {
                    editor.putBoolean("wasApproached$i", obj.wasApproached).apply()
                    // Coordinates are kept only for objects already reached.
                    if(obj.wasApproached) {
                        editor.putDouble("latitude$i", objectLatitudes[i]).apply()
                        editor.putDouble("longitude$i", objectLongitudes[i]).apply()
                    }
                }
                editor.putBoolean("sunApproached", trail.centralStar.wasApproached).apply()
                editor.putInt("focus", focus).apply()
                editor.putFloat("currentZoom", currentZoom).apply()
                editor.putBoolean("geolocationRefused", geolocationRefused).apply()
                editor.putBoolean("greenMan", greenMan).apply()

            }

    } // End setPreferences()

    /**
     * Saves only the approach flags, object count and sun position; used after a sun move and
     * whenever checkDistances reports a change.
     */
    @SuppressLint("ApplySharedPref")
    fun setObjectPreferences() {
        val editor = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
        if (editor != null) {
            editor.putInt("actualNumberOfObjects", actualNumberOfObjects).apply()
            for((i, obj) in trail.trailObjects!!.withIndex()) {
                editor.putBoolean("wasApproached$i", obj.wasApproached).apply()
                if(obj.wasApproached) {
                    editor.putDouble("latitude$i", objectLatitudes[i]).apply()
                    editor.putDouble("longitude$i", objectLongitudes[i]).apply()
                }
            }
            editor.putBoolean("sunApproached", trail.centralStar.wasApproached).apply()
            if(currentTrail == "Olbers") {
                editor.putDouble("solarLatitudeOlbers", trail.centralStar.coordinates!!.latitude).apply()
                editor.putDouble("solarLongitudeOlbers", trail.centralStar.coordinates!!.longitude).apply()
            }
            editor.putDouble("solarLatitude", trail.centralStar.coordinates!!.latitude).apply()
            editor.putDouble("solarLongitude", trail.centralStar.coordinates!!.longitude).apply()
        }
    }

    /**
     * Saves focus and zoom after camera button presses and circle clicks.
     */
    @SuppressLint("ApplySharedPref")
    private fun setFocusPreferences() {
        val editor = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
        if (editor != null) {
            editor.putInt("focus", focus).apply()
            editor.putFloat("currentZoom", currentZoom).apply()
        }
    }

    /**
     * Saves the two location flags after each change of location state.
     */
    @SuppressLint("ApplySharedPref")
    private fun setGeolocationPreferences() {
        val editor = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
        if (editor != null) {
            editor.putBoolean("geolocationRefused", geolocationRefused).apply()
            editor.putBoolean("greenMan", greenMan).apply()
        }
    }

    /**
     * Back ends the app for real: realTerminate makes onDestroy stop the foreground service and
     * clear notifications.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        super.onBackPressed()
        realTerminate = true
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Every pause saves the full state, so the next start resumes from here.
        setPreferences()
    } // End onPause()

    // SharedPreferences extension functions, doubles are stored as raw long bits
    fun SharedPreferences.Editor.putDouble(key: String, double: Double) =
            putLong(key, java.lang.Double.doubleToRawLongBits(double))
    /**
     * Both helpers keep a Double as its 64-bit pattern in a Long entry, so values round-trip
     * exactly; the default is encoded the same way, so a missing key returns it unchanged.
     */
    fun SharedPreferences.getDouble(key: String, default: Double) =
            java.lang.Double.longBitsToDouble(getLong(key, java.lang.Double.doubleToRawLongBits(default)))

    override fun onStop() {
        super.onStop()
    }  // End onStop()

    /**
     * Location updates stop on every destroy, but the service and notifications only when
     * realTerminate is set; otherwise the foreground service keeps running.
     */
    override fun onDestroy() {

        fusedLocationClient.removeLocationUpdates(locationCallback)
        ForegroundService.removeForegroundLocationUpdates()

        if(realTerminate) {

            ForegroundService.stopService(this)
            val manager =   getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancelAll()

        }

        // State is saved once more before the receiver is released.
        setPreferences()

        locationUpdateState = false

        // Unregistered once and then nulled.
        if (receiver != null) {
            unregisterReceiver(receiver)
            receiver = null
        }

        super.onDestroy()
    }  //End onDestroy()




    //==============================================================
    // Funtion which download currently select trail
    //==============================================================
    private fun getTrail(x: String): Trail {

        // Create an instance of an external download data class called  DownloadTrailData
        val downloadTrailData = DownloadTrailData()
        // the trail on the map until now, which the rebuilt or downloaded trail replaces there
        val shownTrail = if (::trail.isInitialized) trail else null

        // get Resources
        val planets = resources.getStringArray(R.array.planets)
        // getTrail first builds the built-in set of objects around the saved sun and stores it in
        // trail under the name x; Olbers needs nothing more, the current downloaded trail is
        // rebuilt from its saved text, and any other name starts a download. Resource arrays
        // supply localized names.
        val dwarfPlanets = resources.getStringArray(R.array.dwarfPlanets)
        val regions = resources.getStringArray(R.array.regions)

        // The built-in trail reads its sun from the Olbers keys, all others from the keys holding
        // the last saved sun position.
        val prefs = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
        if (x == "Olbers") {
            currentTrail = "Olbers"
            solarLatitude = prefs.getDouble("solarLatitudeOlbers", solarLatitude)
            solarLongitude = prefs.getDouble("solarLongitudeOlbers", solarLongitude)
        } else {
            solarLatitude = prefs.getDouble("solarLatitude", solarLatitude)
            solarLongitude = prefs.getDouble("solarLongitude", solarLongitude)
        }



        // define fix objects (Sun and Planets)

        //--------------------------------------------------------------
        // Sun

        val sun = Star(planets[0], getString(R.string.sun_nominativ), getString(R.string.sun_dativ),
                "sunhalpha", getString(R.string.sun_info), LatLng(solarLatitude, solarLongitude),
                true, true, false, 0.0, 1.391e9)

        //--------------------------------------------------------------
        // Innere Planeten.

        // some distances and orbit periods are given relative to Earth

        val mercury = Planet(planets[1], planets[1], planets[1], "mercury", getString(R.string.mercury_info),
                LatLng(53.117855, 8.344013), true, false, true,
                5.791e10, 4.8794e6, 87.969)

        val venus = Planet(planets[2], planets[2], planets[2], "venus", getString(R.string.venus_info),
                LatLng(53.117697, 8.34476), true, false, true,
                1.082e11, 1.21036e7, 224.701)

        // Earth gets separate nominative and dative strings; its distance and orbit period are
        // reused below to derive the outer objects' values.
        val earth = Planet(planets[3], getString(R.string.earth_nominativ), getString(R.string.earth_dativ),
                "earth", getString(R.string.earth_info),
                LatLng(53.117653, 8.345333), true, false, true,
                1.496e11, 1.2742e7, 365.25636042)

        val mars = Planet(planets[4], planets[4], planets[4], "mars", getString(R.string.mars_info),
                LatLng(53.117539, 8.346558), true, false, true,
                2.279e11, 6.779e6, 686.98)

        //------------------------------------------------------------------------------
        // Hauptgurt

        val asteroids = Region(regions[0], regions[0], regions[0],
                "asteroids", getString(R.string.asteroids_info),
                LatLng(53.117271, 8.349120), false, true, true,
                earth.distance * 2.7, earth.distance * 0.7, 1680.15)

        //------------------------------------------------------------------------------
        // Äussere Planeten:

        val jupiter = Planet(planets[5], planets[5], planets[5], "jupiter", getString(R.string.jupiter_info),

                LatLng(53.1167, 8.354611), true, false, true,
                7.785e11, 1.3982e8, earth.orbitperiod * 11.0 + 315.0)

        // Saturn's orbit period is given as a multiple of Earth's.
        val saturn = Planet(planets[6], planets[6], planets[6], "saturn", getString(R.string.saturn_info),

                LatLng(53.115761, 8.364190), true, false, true,
                1.434e12, 1.1646e8, earth.orbitperiod * 29.457)

        // Uranus and Neptune take their distance as multiples of Earth's.
        val uranus = Planet(planets[7], planets[7], planets[7], "uranus", getString(R.string.uranus_info),
                LatLng(53.113773, 8.385427), true, false, true,
                earth.distance * 19.201, 5.0724e7, 30664.0)

        val neptune = Planet(planets[8], planets[8], planets[8], "neptune", getString(R.string.neptune_info),
                LatLng(53.109238, 8.405493), true, false, true,
                earth.distance * 30.07, 4.9244e7, 60148.0)

        //------------------------------------------------------------------------------

        val pluto = DwarfPlanet( dwarfPlanets[0], dwarfPlanets[0], dwarfPlanets[0],
                "pluto", getString(R.string.pluto_info),
                LatLng(53.100874, 8.422496), false, false, true,
                earth.distance * 39.482, 2.3766e6, earth.orbitperiod * 247.0 + 343.0)

        // Created with null coordinates, as is the Oort cloud below.
        val ultimaThule = DwarfPlanet(dwarfPlanets[1], dwarfPlanets[1], dwarfPlanets[1],
                "ultimathule", getString(R.string.ultimathule_info), null, false, false, true,
                earth.distance * 44.63, 31.7, earth.orbitperiod * 298.0)


        val oortCloud = Region(regions[1], regions[1], regions[1],
                "oortcloud", getString(R.string.oortcloud_info),
                null, false, false, true,
                earth.distance * 50000.0, earth.distance * 45000.0, 1680.15)

        //------------------------------------------------------------------------------

        val planetList: List<Planet> = listOf(mercury, venus, earth, mars, jupiter, saturn, uranus, neptune)
        val dwarfPlanetList: List<DwarfPlanet> = listOf(pluto, ultimaThule)
        val regionList = listOf(asteroids, oortCloud)
        // Small objects and random stars stay empty in the built-in trail; allObjects then orders
        // everything by descending distance, nulls first.
        val smallObjects: List<CelestialObject> = listOf()
        val randomStars: List<CelestialObject> = listOf()

        //------------------------------------------------------------------------------

        val allObjects = (planetList + dwarfPlanetList + regionList + smallObjects + randomStars).sortedWith(nullsFirst(compareByDescending<CelestialObject> { it.distance }))

        // create  the global Trail object
        trail = Trail(x, sun, planetList, dwarfPlanetList, regionList, smallObjects, randomStars, allObjects)

        // Notification IDs start at 101 in allObjects order; with 8 planets, 2 dwarf planets and 2
        // regions they run 101 to 112 and actualNumberOfObjects becomes 12.
        val lang = Locale.getDefault().language
        var i = 100
        for (obj in allObjects) {
            i += 1
            obj.notificationId = i
            // Spanish: prepend a space to the dative names of all objects except the sun
            if (lang == "es" && (obj.name != "Sol"))
                obj.nameDativ = " " + obj.nameDativ
        }
        actualNumberOfObjects = i - 100  // = number of objects besides star

        when(x) {
            "Olbers" -> if (x != currentTrail) {
                            if(mapIsReady) map.moveCamera(CameraUpdateFactory.newLatLngZoom(trail.centralStar.coordinates, currentZoom))
                        }
            // For the trail that is already current, its saved download text is parsed again; a
            // return of 1 means that failed, and the built-in trail is loaded instead.
            currentTrail -> if(downloadFinished(prefs.getString("wholeText", ""))==1) {
                trail = getTrail("Olbers")
                currentTrail = "Olbers"
            }
            else -> {
                if(!isNetworkConnected()) {
                    Toast.makeText(this, getString(R.string.InternetResourceError), Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                    trail = getTrail(currentTrail)
                }
                // The download is fetched from the "trailServer" preference (with a built-in
                // default) plus /download/traildata/ and the name; the text reaches
                // downloadFinished through the delegate.
                downloadTrailData.delegate = this
                downloadTrailData.execute(prefs.getString("trailServer", "https://planetarium.example") + "/download/traildata/$x")
            }
        }

        // Swaps the markers of the trail shown before this call for the new one; skipped before
        // onMapReady, which plots on its own.
        if (mapIsReady) {
            shownTrail?.removeMarkers()
            trail.plotOnMap(map, this)
        }
        return trail

    } // End getTrail()

    //**************************************************************************************************
    //**************************************************************************************************

    // My location functions

    private fun placeMarkerOnMap(location: LatLng) {

        // Shows the user marker, creating it on first use; an existing marker is only made visible
        // again at its previous position.
        if(geolocationRefused) return

        // greenMan is set even when the marker already exists.
        greenMan = true

        if(this::myLocationMarker.isInitialized) {
            myLocationMarker.isVisible =  true
            return
        }

        val titleStr = resources.getString(R.string.YourLocation)
        // zIndex 1.5 places the user marker above markers with a lower index.
        val markerOptions = MarkerOptions()
                .position(location)

                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.mangreen_24)))
                .title(titleStr)
                .visible(true)
                .zIndex(1.5f)

        // Created without a tag, so onMarkerClick passes it by.
        myLocationMarker = map.addMarker(markerOptions)

        // if map was called by clicking on notification:
        val bundle = intent.extras
        val category = intent.categories?.toString()
        // When opened from the notification, the camera jumps to the user unless it is already
        // following, and focusOnSun is raised to focusOnGreenMan.
        if( bundle != null && category == "{returnFromForeground}")  {
            val check = bundle.getString("intentCheck")
            if(check == "showGreenMan")  {
                if(focus != followGreenMan) {
                    Toast.makeText(this, getString(R.string.FocusOnGreenMan), Toast.LENGTH_SHORT).show()
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lastLocation.latitude, lastLocation.longitude), currentZoom))
                }
                if(focus == focusOnSun) {
                    focus = focusOnGreenMan
                    setFocusPreferences()
                }
            }
        }

    } // End placeMarkerOnMap()

    /**
     * Hides the marker instead of removing it, so placeMarkerOnMap can show it again.
     */
    private fun removeMarkerFromMap() {
        greenMan = false
        if(!this::myLocationMarker.isInitialized) return
        myLocationMarker.isVisible = false
    }

    /**
     * Called for each location update: the first creates the marker, later ones move it, move the
     * camera along in followGreenMan mode, and let the trail check which objects are now in reach.
     */
    private fun moveMarkerOnMap(location: LatLng) {
        if(geolocationRefused) return
        if(!this::myLocationMarker.isInitialized) {
            placeMarkerOnMap(location)
            return
        }
        myLocationMarker.position = location
        // newLatLng keeps the current zoom while following.
        if(focus == followGreenMan) map.animateCamera(CameraUpdateFactory.newLatLng(location))
        // wasApproachedChanged from checkDistances saves the approach states right away.
        if(trail.checkDistances(this, location) == wasApproachedChanged) setObjectPreferences()
    }

    //**************************************************************************************************

    private fun createNotificationChannel() {
        // Notification channels exist from API 26 (O); IMPORTANCE_HIGH lets notifications on this
        // channel appear as heads-up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("planets", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    //**************************************************************************************************
    //**************************************************************************************************

    private fun setUpMap() {

        // Shows the last known position once permission is granted and the map is ready; both
        // guards can return early, and onRequestPermissionsResult or onMapReady call this again
        // later.
        if(geolocationRefused) return
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing. Show rationale and request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                Toast.makeText(this,
                        getString(R.string.location_Button_Explanation), Toast.LENGTH_SHORT).apply {
                    show()
                }
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS),
                    LOCATION_PERMISSION_REQUEST_CODE)
            return
        }

        if(!mapIsReady) return


        val uiSettings = map.uiSettings
        uiSettings.isMyLocationButtonEnabled = true

        // Get last known location and show the location marker
        fusedLocationClient.lastLocation.addOnSuccessListener(this) { location: Location? ->
            if (location != null) {
                // A null last location leaves the marker to the first update from the location
                // callback.
                lastLocation = location
                val currentLatLng = LatLng(location.latitude, location.longitude)
                placeMarkerOnMap(currentLatLng)
                ForegroundService.updateNotification(getString(R.string.FGNotificationUp))
                setGeolocationPreferences()
            }
        }
    }  // End setUpMap()

    /**
     * Requests updates from the fused client and the foreground service after the same permission
     * check as setUpMap.
     */
    @SuppressLint("ApplySharedPref")
    private fun startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                Toast.makeText(this,
                        getString(R.string.location_Button_Explanation), Toast.LENGTH_SHORT).show()
            ActivityCompat.requestPermissions(this, arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS),
                    LOCATION_PERMISSION_REQUEST_CODE)
            return
        }
        // A null looper delivers callbacks on the calling thread's looper, here the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest,locationCallback, null)

        ForegroundService.startForegroundLocationRequest()
        // Marks updates as running for onCircleClick and onDialogPositiveClick.
        locationUpdateState = true
    }  // end startLocationUpdate()

    /**
     * Builds the request and asks the settings client whether device settings allow it; success
     * starts updates, and a resolvable failure shows the system dialog whose answer comes to
     * onActivityResult.
     */
    private fun createLocationRequest() {
        if(geolocationRefused) return
        locationRequest = LocationRequest()
        locationRequest.apply {
            // Updates about every 3 s, at most every 2 s, at high accuracy.
            interval = 3000L
            fastestInterval = 2000L
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client: SettingsClient = LocationServices.getSettingsClient(this)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            startLocationUpdates()
            ForegroundService.updateNotification(getString(R.string.FGNotificationUp))
            setGeolocationPreferences()
        }

        task.addOnFailureListener { e ->
            if (e is ResolvableApiException){
                try {
                    // REQUEST_CHECK_SETTINGS identifies this answer in onActivityResult.
                    e.startResolutionForResult(this@MapsActivity, REQUEST_CHECK_SETTINGS)
                } catch (sendEx: IntentSender.SendIntentException) { }
            }
        }

    } // end createLocationRequst()

    /**
     * Handles the settings dialog answer: providers on starts updates and shows the marker;
     * RESULT_OK with providers still off repeats the settings check; anything else counts as
     * refusal. All three paths save the location flags.
     */
    @SuppressLint("ApplySharedPref")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // Clears any pending skip, so the next availability callback is handled.
            changeByButton = false
            if(isLocationServiceOn()) {
                Toast.makeText(this, getString(R.string.LocationRequestPositive), Toast.LENGTH_SHORT).show()
                geolocationRefused = false
                startLocationUpdates()
                if( ::lastLocation.isInitialized) {
                    placeMarkerOnMap(LatLng(lastLocation.latitude, lastLocation.longitude))
                }
                else setUpMap()
                ForegroundService.updateNotification(getString(R.string.FGNotificationUp))
            }
            else if(resultCode == Activity.RESULT_OK) {
                geolocationRefused = false
                createLocationRequest()
                if( ::lastLocation.isInitialized) {
                    placeMarkerOnMap(LatLng(lastLocation.latitude, lastLocation.longitude))
                }
                else setUpMap()
                ForegroundService.updateNotification(getString(R.string.FGNotificationUp))
            } else {
                Toast.makeText(this, getString(R.string.LocationRequestNegative), Toast.LENGTH_SHORT).show()
                geolocationRefused = true
                greenMan = false
                removeMarkerFromMap()
                ForegroundService.updateNotification(getString(R.string.FGNotificationDown))
            }
            setGeolocationPreferences()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }  // end onActivityResult()

    /**
     * Continues setUpMap's permission request: with fine location granted, the settings check and
     * last-location lookup run again; otherwise location counts as refused and the marker is
     * hidden.
     */
    @SuppressLint("ApplySharedPref")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            changeByButton = false
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                geolocationRefused = false
                createLocationRequest()
                setUpMap()
            } else {
                geolocationRefused = true
                greenMan = false
                removeMarkerFromMap()
                ForegroundService.updateNotification(getString(R.string.FGNotificationDown))
            }
            setGeolocationPreferences()
        }
    }  // end onRequestPermissionResult()

    /**
     * True only when an active network exists and reports itself connected.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnected
    }  // end isNetworkConnected()

    /**
     * Reports on only when both GPS and network providers are enabled; if either check throws, the
     * result is false.
     */
    private fun isLocationServiceOn(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch(ex: Exception) {
            //nOp
        }
        return (gpsEnabled && networkEnabled)
    } // end isLocationServiceOn()



    //**************************************************************************************************
    //**************************************************************************************************
    // onMapReady()
    override fun onMapReady(googleMap: GoogleMap) {

        // set Google map object
        map = googleMap

        // Built-in zoom controls are off because zoomPlus and zoomMinus handle zooming.
        val uiSettings = googleMap.uiSettings
        uiSettings.isZoomControlsEnabled = false

        // This activity receives marker and circle clicks.
        map.setOnMarkerClickListener(this)
        map.setOnCircleClickListener(this)

        // Set before plotting and setUpMap, both of which need the map.
        mapIsReady = true

        if(focus == focusOnSun) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(trail.centralStar.coordinates, currentZoom))
        }
        // First plot of the trail; getTrail and downloadFinished plot later trails themselves.
        trail.plotOnMap(map, this)

        setUpMap()

        val prefs = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
        // A saved camera target wins over focus: the camera returns to where it was when state was
        // last saved.
        if(prefs.contains("lastCameraLatitude")) {
            val lat = prefs.getDouble("lastCameraLatitude", trail.centralStar.coordinates!!.latitude)
            val lon = prefs.getDouble("lastCameraLongitude", trail.centralStar.coordinates!!.longitude)
            lastCameraPosition = LatLng(lat, lon)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastCameraPosition, currentZoom))
        }
        else if (focus == focusOnGreenMan || focus == followGreenMan) {
            // Location focus falls back to the sun when location is refused.
            if(geolocationRefused || !::lastLocation.isInitialized) {
                focus = focusOnSun
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(trail.centralStar.coordinates, currentZoom))
            }
            else map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(
                    lastLocation.latitude, lastLocation.longitude), currentZoom))
        }
        else {
            focus = focusOnSun
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(trail.centralStar.coordinates, currentZoom))
        }

    }  // end onMapReady()

    //==============================================================
    // Function executed by the downloader when the trail data has arrived
    //==============================================================

    override fun downloadFinished(output: String?): Int {

        // put download data (content string) to buffered reader
        val bufReader = BufferedReader(StringReader(output))
        // Parses trail text line by line: a keyword line (error, name, filename, scale, sun,
        // planet, dwarfplanet) is followed by its value lines, and other lines are skipped. A
        // missing or corrupt value shows a toast, rebuilds the current trail and returns 1; a full
        // pass builds the new Trail and returns 0.
        var line: String?

        var planets : List<Planet> = listOf()
        var dwarfPlanets : List<DwarfPlanet> = listOf()
        var regions : List<Region> = listOf()
        val smallObjects: List<CelestialObject> = listOf()
        val randomStars: List<CelestialObject> = listOf()

        // remember values already defined first when entering download process to avoid crashing

        val centralStar =  trail.centralStar
        // name is shown in the success toast and given to Trail; fileName becomes currentTrail.
        var name = ""
        var fileName = ""

        // An empty text counts as a failed download.
        if(output == "") {          // screen download errors
            trail = getTrail(currentTrail)
            return 1
        }

        while (bufReader.readLine().also { line = it } != null) {
            // An "error" line is followed by a message line, which is shown before giving up.
            if (line == "error") {
                line = bufReader.readLine()
                line?.let {

                    val toast = Toast.makeText(this, line, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    trail = getTrail(currentTrail)
                    return 1
                }
            }
            if (line == "name") {
                line = bufReader.readLine()
                line?.let {
                    name = it
                } ?: run {
                    Toast.makeText(this, getString(R.string.MissingDataLine), Toast.LENGTH_LONG).show()
                    bufReader.close()
                    trail = getTrail(currentTrail)
                    return 1
                }
            }

            if (line == "filename") {
                line = bufReader.readLine()
                line?.let {
                    fileName = it
                } ?: run {
                    Toast.makeText(this, getString(R.string.MissingDataLine), Toast.LENGTH_LONG).show()
                    bufReader.close()
                    trail = getTrail(currentTrail)
                    return 1
                }
            }

            // Sets the global model scale at once, before the remaining lines are checked.
            if (line == "scale") {
                line = bufReader.readLine()
                line?.let {
                    try {
                        trailScale = it.toDouble()
                    } catch(e: NumberFormatException) {
                        Toast.makeText(this, getString(R.string.CorruptDataLine), Toast.LENGTH_LONG).show()
                        bufReader.close()
                        trail = getTrail(currentTrail)
                        return 1
                    }
                } ?: run {
                    Toast.makeText(this, getString(R.string.MissingDataLine), Toast.LENGTH_LONG).show()
                    bufReader.close()
                    trail = getTrail(currentTrail)
                    return 1
                }
            }

            // The line after "sun" holds latitude and longitude separated by one space, e.g. "53.1
            // 8.8"; they update the current trail's star and the global sun position.
            if (line == "sun") {
                line = bufReader.readLine()
                line?.let {
                    val coords = it.split(" ")
                    try {
                        val latitude = coords[0].toDouble()
                        val longitude = coords[1].toDouble()
                        trail.centralStar.coordinates = LatLng(latitude, longitude)
                        solarLatitude = latitude
                        solarLongitude = longitude
                        // Old markers are cleared once the sun has moved.
                        if(mapIsReady) trail.removeMarkers()
                    } catch (e: NumberFormatException)  {
                        Toast.makeText(this, getString(R.string.CorruptDataLine), Toast.LENGTH_LONG).show()
                        bufReader.close()
                        trail = getTrail(currentTrail)
                        return 1
                    }
                } ?: run {
                    Toast.makeText(this, getString(R.string.MissingDataLine), Toast.LENGTH_LONG).show()
                    bufReader.close()
                    trail = getTrail(currentTrail)
                    return 1
                }
                val sun = Star(getString(R.string.sun), getString(R.string.sun_nominativ),
                        getString(R.string.sun_dativ), "sunhalpha", getString(R.string.sun_info),
                        LatLng(solarLatitude, solarLongitude), true, true,
                        false, 0.0,getString(R.string.sunDiameter).toDouble())

            }

            // Object entry: type line, object key, then a coordinate line. Names, info, distance,
            // diameter and period come from string resources for the key, and only the position
            // comes from the text; "planet", "mars", "53.11 8.80" yields a Planet with the mars
            // resources at that point.
            if (line == "planet" || line == "dwarfplanet") {
                val cllType = line
                line = bufReader.readLine()
                val cllName: String = line ?: run {
                    Toast.makeText(this, getString(R.string.MissingDataLine), Toast.LENGTH_LONG).show()
                    bufReader.close()
                    trail = getTrail(currentTrail)
                    return 1
                }


                val cllTitle: String
                val cllNominativ: String
                val cllDativ: String
                val cllInfo: String
                val cllDistance: Double
                val cllDiameter: Double
                val cllOrbitPeriod: Double

                // Only these keys are known; any other key ends the parse with 1.
                when (cllName) {

                    "mercury" -> {
                        cllTitle = getString(R.string.mercury)
                        cllNominativ = cllTitle
                        cllDativ = cllNominativ
                        cllInfo = getString(R.string.mercury_info)
                        cllDistance = getString(R.string.mercuryDistance).toDouble()
                        cllDiameter = getString(R.string.mercuryDiameter).toDouble()
                        cllOrbitPeriod =   getString(R.string.mercuryPeriod).toDouble()
                    }
                    "venus" -> {
                        cllTitle = getString(R.string.venus)
                        cllNominativ = cllTitle
                        cllDativ = cllNominativ
                        cllInfo = getString(R.string.venus_info)
                        cllDistance = getString(R.string.venusDistance).toDouble()
                        cllDiameter = getString(R.string.venusDiameter).toDouble()
                        cllOrbitPeriod =   getString(R.string.venusPeriod).toDouble()
                    }
                    "earth" -> {
                        cllTitle = getString(R.string.earth)
                        cllNominativ = getString(R.string.earth_nominativ)
                        cllDativ = getString(R.string.earth_dativ)
                        cllInfo = getString(R.string.earth_info)
                        cllDistance = getString(R.string.earthDistance).toDouble()
                        cllDiameter = getString(R.string.earthDiameter).toDouble()
                        cllOrbitPeriod =   getString(R.string.earthPeriod).toDouble()
                    }
                    "mars" -> {
                        cllTitle = getString(R.string.mars)
                        cllNominativ = cllTitle
                        cllDativ = cllNominativ
                        cllInfo = getString(R.string.mars_info)
                        cllDistance = getString(R.string.marsDistance).toDouble()
                        cllDiameter = getString(R.string.marsDiameter).toDouble()
                        cllOrbitPeriod =   getString(R.string.marsPeriod).toDouble()
                    }
                    "ceres" -> {
                        // ceres can appear only in downloaded trails, since the built-in trail has
                        // no ceres.
                        cllTitle = getString(R.string.ceres)
                        cllNominativ = cllTitle
                        cllDativ = cllNominativ
                        cllInfo = getString(R.string.ceres_info)
                        cllDistance = getString(R.string.ceresDistance).toDouble()
                        cllDiameter = getString(R.string.ceresDiameter).toDouble()
                        cllOrbitPeriod =   getString(R.string.ceresPeriod).toDouble()
                    }
                    "jupiter" -> {
                        cllTitle = getString(R.string.jupiter)
                        cllNominativ = cllTitle
                        cllDativ = cllNominativ
                        cllInfo = getString(R.string.jupiter_info)
                        cllDistance = getString(R.string.jupiterDistance).toDouble()
                        cllDiameter = getString(R.string.jupiterDiameter).toDouble()
                        cllOrbitPeriod =   getString(R.string.jupiterPeriod).toDouble()
                    }
                    "pluto" -> {
                        cllTitle = getString(R.string.pluto)
                        cllNominativ = cllTitle
                        cllDativ = cllNominativ
                        cllInfo = getString(R.string.pluto_info)
                        cllDistance = getString(R.string.plutoDistance).toDouble()
                        cllDiameter = getString(R.string.plutoDiameter).toDouble()
                        cllOrbitPeriod =   getString(R.string.plutoPeriod).toDouble()

                    }
                    "saturn" -> {
                        cllTitle = getString(R.string.saturn)
                        cllNominativ = cllTitle
                        cllDativ = cllNominativ
                        cllInfo = getString(R.string.saturn_info)
                        cllDistance = getString(R.string.saturnDistance).toDouble()
                        cllDiameter = getString(R.string.saturnDiameter).toDouble()
                        cllOrbitPeriod =   getString(R.string.saturnPeriod).toDouble()

                    }

                    "uranus" -> {
                        cllTitle = getString(R.string.uranus)
                        cllNominativ = cllTitle
                        cllDativ = cllNominativ
                        cllInfo = getString(R.string.uranus_info)
                        cllDistance = getString(R.string.uranusDistance).toDouble()
                        cllDiameter = getString(R.string.uranusDiameter).toDouble()
                        cllOrbitPeriod =   getString(R.string.uranusPeriod).toDouble()


                    }
                    "neptune" -> {
                        cllTitle = getString(R.string.neptune)
                        cllNominativ = cllTitle
                        cllDativ = cllNominativ
                        cllInfo = getString(R.string.neptune_info)
                        cllDistance = getString(R.string.neptuneDistance).toDouble()
                        cllDiameter = getString(R.string.neptuneDiameter).toDouble()
                        cllOrbitPeriod =   getString(R.string.neptunePeriod).toDouble()
                    }
                    else -> {
                        Toast.makeText(this, getString(R.string.CorruptDataLine), Toast.LENGTH_LONG).show()
                        trail = getTrail(currentTrail)
                        return 1
                    }
                }

                line = bufReader.readLine()

                line?.let {
                    val coords = it.split(" ")
                    val latitude: Double
                    val longitude: Double
                    try {
                        latitude = coords[0].toDouble()
                        longitude = coords[1].toDouble()
                    } catch (e: NumberFormatException)  {
                        Toast.makeText(this, getString(R.string.CorruptDataLine) + " " + cllName, Toast.LENGTH_LONG).show()
                        bufReader.close()
                        trail = getTrail(currentTrail)
                        return 1
                    }

                    // The type line decides between Planet and DwarfPlanet; both get the same
                    // flags.
                    if(cllType == "planet") {
                        val newPlanet = Planet( cllTitle, cllNominativ, cllDativ,
                                cllName, cllInfo,
                                LatLng(latitude, longitude), true, true, true, cllDistance, cllDiameter,cllOrbitPeriod)
                        planets += newPlanet
                    }
                    else {
                        val newDwarfPlanet = DwarfPlanet(cllTitle, cllNominativ, cllDativ,
                                cllName, cllInfo,
                                LatLng(latitude, longitude), true, true, true,cllDistance, cllDiameter,cllOrbitPeriod)
                        dwarfPlanets +=  newDwarfPlanet
                    }
                }  ?: run {
                    Toast.makeText(this, getString(R.string.MissingDataLine), Toast.LENGTH_LONG).show()
                    bufReader.close()
                    trail = getTrail(currentTrail)
                    return 1
                }  // end let()
            }
        }

        // now, if no early return, all has been OK

        val allObjects = (planets + dwarfPlanets + regions + smallObjects + randomStars).sortedWith(nullsFirst(compareByDescending<CelestialObject> { it.distance }))

        // Old markers are removed while the old Trail is still in trail, just before it is
        // replaced.
        if(mapIsReady) trail.removeMarkers()

        // create the global Trail object
        trail = Trail(name, centralStar, planets, dwarfPlanets, regions, smallObjects, randomStars, allObjects)

        // hasFixedStations makes the sun button's long press return false for downloaded trails.
        trail.hasFixedStations = true

        val lang = Locale.getDefault().language
        // Notification IDs and the Spanish dative spacing follow the same scheme as in getTrail.
        var i = 100
        for (obj in allObjects) {
            i += 1
            obj.notificationId = i
            if (lang == "es" && (obj.name != "Sol"))
                obj.nameDativ = " " + obj.nameDativ
        }
        actualNumberOfObjects = i - 100

        // A newly loaded trail always opens focused on its sun at the default zoom.
        if(mapIsReady) {
            trail.plotOnMap(map, this)
            focus = focusOnSun
            currentZoom = zoomDefault
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(trail.centralStar.coordinates, currentZoom))
        }

        bufReader.close()

        // currentTrail takes the downloaded file name, matching TrailInfo.fileName in menu
        // comparisons.
        currentTrail = fileName
        Toast.makeText(this, getString(R.string.DataDownloaded) + name, Toast.LENGTH_LONG).show()
        val editor = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
        if (editor != null) {
            editor.putString("currentTrail", currentTrail).apply()
            // The raw text is stored so getTrail can rebuild this trail at the next start without
            // downloading.
            editor.putString("wholeText", output).apply()
        }

        return 0
    }  // end  downloadFinished()




} // End of Main Activity
