/*
 * Shows the detail screen for one solar system object whose data arrives as a parcelled ObjectInfo
 * under the "ObjectInfo" intent extra. onCreate picks the layout from the object's type, sets the
 * toolbar, image and long text, sizes a model image to the physical size of the model diameter on
 * this screen, and fills a list of reality-versus-trail figures built from the niceLengthValueOf,
 * lengthValueOf, niceTimeValueOf and timeValueOf helpers. Three tab positions toggle the
 * visibility of the list, the long text and the model views. The system bar flags are set in
 * onCreate and set again in onResume.
 */
package com.example.planetenweg

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import kotlin.math.ceil

//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
/**
 * Message text
 */
var message = ""

/**
 * Counts the number of lines needed to print the textView
 *
 * @param textView textView
 * @return number of lines used in the textView
 */
private fun countLines(textView: TextView): Int{
    // Calculate how many lines the text has
    return ceil(textView.paint.measureText(textView.text.toString()).toDouble() / textView.measuredWidth).toInt()
}
//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++


class PlanetActivity : AppCompatActivity() {

    // Looks up a drawable id by its field name in R.drawable, -1 if there is none
    private inline fun <T : Class<R.drawable>> T.getId(resourceName: String): Int {
        // Any failure, such as a name with no matching field, is caught and printed, so a missing
        // image never throws here.
        try {
            val field = getDeclaredField(resourceName)
            return field.getInt(field)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Callers pass this straight to resource setters, so a missing image name reaches them as
        // -1.
        return -1
    }

    /**
     * Assigned by every branch of the type switch near the end of onCreate; it is also read by the
     * layout listener on infoTextView, so it must be set before the first layout pass, which runs
     * after onCreate returns.
     */
    lateinit var infoList: List<InfoItem>

    /**
     * One list row: a header, then the real-world figure on the first line and the model (trail)
     * figure on the second.
     */
    class InfoItem(val itemHeader: String, val itemFirstLine: String, val itemSecondLine: String)

    /**
     * The resource id 0 is passed to ArrayAdapter because getView inflates listview_item itself.
     */
    class InfoItemArrayAdapter(context: Context, contacts: List<InfoItem>) :
        ArrayAdapter<InfoItem>(context, 0, contacts) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView: View? = convertView
            // A recycled row is reused and only inflated when none is offered, so every field must
            // be overwritten below for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_item, parent, false)
            }
            val product = getItem(position)
            val itemHeader: TextView = convertView!!.findViewById(R.id.itemHeader)
            itemHeader.text = product.itemHeader
            val itemFirst: TextView = convertView.findViewById(R.id.itemFirst)
            itemFirst.text = product.itemFirstLine
            val itemSecond: TextView = convertView.findViewById(R.id.itemSecond)
            itemSecond.text = product.itemSecondLine
            return convertView
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val androidVersion = Build.VERSION.SDK_INT
        // Translucent status is only requested on API 19 and 20; on API 21 and up it is cleared
        // again below.
        if (androidVersion in 19..20) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }

        // Each later systemUiVisibility assignment replaces the earlier value instead of adding to
        // it, so on API 23 and up the flags that remain after onCreate are LIGHT_STATUS_BAR and
        // LAYOUT_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            setWindowFlag(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, true)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    )
        }

        // Starting this activity without extras throws here; without an "ObjectInfo" entry the
        // access to type below throws.
        val extras: Bundle = intent.extras!!
        val objectInfo = extras.getParcelable<ObjectInfo>("ObjectInfo")

        // The type decides the layout; the views looked up afterwards are taken from whichever
        // layout was set here.
        if (objectInfo.type == "region"){
            setContentView(R.layout.activity_region)
        } else {
            setContentView(R.layout.activity_planet)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = " " + objectInfo.name.capitalize()
        // If there is no drawable named imageRes plus "symbol", getId returns -1 and getDrawable
        // throws Resources.NotFoundException.
        toolbar.setLogo(resources.getDrawable(R.drawable::class.java.getId(objectInfo.imageRes + "symbol")))

        val objectImage: ImageView = findViewById(R.id.objectImage)
        objectImage.setImageResource(R.drawable::class.java.getId(objectInfo.imageRes))
        objectImage.visibility = View.VISIBLE
        objectImage.contentDescription = objectInfo.nameNominativ.capitalize()

        val universeBackground: ImageView = findViewById(R.id.imageView)

        val tabs: TabLayout = findViewById(R.id.tabs)

        val infoListView: ListView = findViewById(R.id.infoList)

        val infoListViewParams: ViewGroup.LayoutParams = infoListView.layoutParams

        val infoTextView: TextView = findViewById(R.id.longInfo)

        val appbar: AppBarLayout = findViewById(R.id.appbar)

        // The app bar is padded by the top system inset, and the insets are consumed so views
        // further down do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.content_container)) { v, insets ->
            Log.d("topInset", insets.systemWindowInsetTop.toString())
            Log.d("bottomInset", insets.systemWindowInsetBottom.toString())
            findViewById<AppBarLayout>(R.id.appbar).setPadding(0, insets.systemWindowInsetTop, 0, 0)
            insets.consumeSystemWindowInsets()
        }

        appbar.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            // keeps the info list below the app bar
            val listParams = infoListView.layoutParams as? ViewGroup.MarginLayoutParams
            // Changing layoutParams requests a new layout, which fires this listener again; the
            // inequality check stops that from repeating once the margin matches the app bar
            // height.
            if (listParams != null && listParams.topMargin != appbar.height) {
                listParams.topMargin = appbar.height
                infoListView.layoutParams = listParams
            }
        }

        infoTextView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View, left: Int, top: Int, rigth: Int, bottom: Int,
                leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int
            ) {
                val infoList = findViewById<ListView>(R.id.infoList)
                val infoListAdapter = InfoItemArrayAdapter(applicationContext, this@PlanetActivity.infoList)
            }
        })

        infoTextView.text = objectInfo.longInfo

        var orbitDiameter: Int = 20

        // screen size in meters
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Pixels divided by dots per inch give inches, and 0.0254 turns inches into metres: 1080
        // px at 420 dpi is about 2.57 in, or 0.0653 m.
        val trueScreenWidthInM: Double = (metrics.widthPixels / metrics.xdpi) * 0.0254
        val trueScreenHeightInM: Double = (metrics.heightPixels / metrics.ydpi) * 0.0254

        var layoutParams: CoordinatorLayout.LayoutParams
        // A null modeldiameter throws here; the model section is only built when the value is zero
        // or more.
        if (objectInfo.modeldiameter!! >= 0) {

            val modelTab: TabLayout.Tab = tabs.newTab()
            modelTab.setCustomView(R.layout.activity_planet)
            modelTab.setIcon(R.drawable.outline_transform_white_24)

            val modelResID = R.drawable::class.java.getId(objectInfo.imageRes + "model")

            val modelImage: ImageView = findViewById(R.id.modelImage)
            val modelImageFrame: ImageView = findViewById(R.id.modelSpace)

            modelImage.setImageResource(modelResID)

            val modelImageText: TextView = findViewById(R.id.modelText)

            val modelParams: ViewGroup.LayoutParams = modelImage.layoutParams

            val heightFactor: Double
            val widthFactor: Double

            // Saturn is matched by its localized name and gets a wider and taller image box: for
            // orbitDiameter 100 the box becomes 210 by 127 pixels.
            if (objectInfo.name == resources.getString(R.string.saturn)) {
                heightFactor = 1.27
                widthFactor = 2.102
            } else {
                heightFactor = 1.0
                widthFactor = 1.0
            }

            // The cast requires the model image to sit in a CoordinatorLayout; layoutParams is
            // reused afterwards for infoTextView.
            layoutParams = modelParams as CoordinatorLayout.LayoutParams

            modelImageFrame.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View, left: Int, top: Int, rigth: Int, bottom: Int,
                    leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int
                ) {
                    val arrow: ImageView = findViewById(R.id.arrow)
                    val arrowParam = (arrow.layoutParams as CoordinatorLayout.LayoutParams)
                }
            })

            val modelTextViewParams = modelImageText.layoutParams as CoordinatorLayout.LayoutParams
            val modelSizeLineLayoutParams = objectImage.layoutParams as CoordinatorLayout.LayoutParams


            // The margins from the layout are kept so the offset below is added to them rather
            // than to an earlier result.
            val leftMarginBefore = layoutParams.leftMargin
            val topMarginBefore = layoutParams.topMargin
            val screenPixels: Int
            // When the screen is physically at least as tall as wide, the model is measured
            // against the width, otherwise against the height.
            if (trueScreenHeightInM >= trueScreenWidthInM) {
                objectImage.setScaleType(ImageView.ScaleType.FIT_CENTER)

                screenPixels = metrics.widthPixels
                // The ratio of model diameter to screen width times the pixel width gives the
                // pixels the model needs at true size: 0.01 m on a 0.0653 m, 1080 px screen gives
                // a ratio of about 0.153 and orbitDiameter 165.
                val ratioModelSize: Double = objectInfo.modeldiameter!! / trueScreenWidthInM
                val cmToPixel = metrics.widthPixels
                orbitDiameter = (cmToPixel * ratioModelSize).toInt()
                val offset: Int
                // The offset is only applied once the model is at least as wide as the screen, and
                // is 70.7% of orbitDiameter.
                offset = if (ratioModelSize >= 1.0) {
                    (orbitDiameter.toDouble() * 0.707).toInt()
                } else {
                    0
                }
                modelTextViewParams.height = screenPixels / 5

                layoutParams.width = (orbitDiameter * widthFactor).toInt()
                layoutParams.height = (orbitDiameter * heightFactor).toInt()

                layoutParams.leftMargin = leftMarginBefore + offset
                layoutParams.topMargin = topMarginBefore + offset

                modelImage.setLayoutParams(layoutParams)
            } else {
                objectImage.setScaleType(ImageView.ScaleType.FIT_END)

                screenPixels = metrics.heightPixels
                // Same sizing as the upright branch but measured along the height, with a text box
                // one tenth of the height.
                val ratioModelSize: Double = objectInfo.modeldiameter!! / trueScreenHeightInM
                val cmToPixel = metrics.heightPixels
                orbitDiameter = (cmToPixel * ratioModelSize).toInt()
                val offset: Int
                offset = if (ratioModelSize >= 1.0) {
                    (orbitDiameter * 0.707).toInt()
                } else {
                    0
                }

                modelTextViewParams.height = screenPixels / 10

                layoutParams.width = (orbitDiameter * widthFactor).toInt()
                layoutParams.height = (orbitDiameter * heightFactor).toInt()

                layoutParams.leftMargin = leftMarginBefore + offset
                layoutParams.topMargin = topMarginBefore + offset

                modelImage.setLayoutParams(layoutParams)
            }

            val modelText: String =
                objectInfo.nameNominativ.capitalize() + " " + getString(R.string.modelInfo) + " "

            // The first matching branch wins: with screenPixels 1080, orbitDiameter 3000 reads
            // very big, 1500 big, 50 small, 5 very small and 0 too small.
            modelImageText.text = when {
                orbitDiameter >= screenPixels * 2.5 -> modelText + getString(R.string.modelVeryBig)
                orbitDiameter >= screenPixels -> modelText + getString(R.string.modelBig)
                orbitDiameter >= 10 -> modelText + getString(R.string.modelSmall)
                orbitDiameter >= 1 -> modelText + getString(R.string.modelVerySmall)
                else -> modelText + getString(R.string.modelTooSmall)
            }

            modelImageText.setLayoutParams(modelTextViewParams)
        }

        layoutParams = infoTextView.layoutParams as CoordinatorLayout.LayoutParams

        // The long text takes 67% of the screen height in the upright case and 55% otherwise, with
        // a background picked for each case.
        if (trueScreenHeightInM >= trueScreenWidthInM) {
            objectImage.setScaleType(ImageView.ScaleType.FIT_CENTER)

            layoutParams.bottomMargin = 30
            layoutParams.height = (metrics.heightPixels * 0.67).toInt()

            val universeResID = R.drawable::class.java.getId("universe")
            universeBackground.setImageResource(universeResID)
        } else {
            objectImage.setScaleType(ImageView.ScaleType.FIT_END)

            layoutParams.bottomMargin = 10
            layoutParams.height = (metrics.heightPixels * 0.55).toInt()

            val universeResID = R.drawable::class.java.getId("universe_upright")
            universeBackground.setImageResource(universeResID)
        }

        infoTextView.setLayoutParams(layoutParams)

        infoTextView.movementMethod = ScrollingMovementMethod()

        infoListView.setLayoutParams(infoListViewParams)

        // Position 0 is the info list, 1 the long text and 2 the model; deselecting a tab hides
        // what selecting it showed.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Tabs 0 and 1 both use objectImage, so switching between them hides and shows that
            // same view.
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        infoListView.setVisibility(View.VISIBLE)
                        objectImage.setVisibility(View.VISIBLE)
                    }
                    1 -> {
                        infoTextView.setVisibility(View.VISIBLE)
                        objectImage.setVisibility(View.VISIBLE)
                    }
                    2 -> {
                        val modelImage: ImageView = findViewById(R.id.modelImage)
                        modelImage.setVisibility(View.VISIBLE)
                        val modelImageText: TextView = findViewById(R.id.modelText)
                        modelImageText.setVisibility(View.VISIBLE)
                        // The arrow only appears for models between 1 and 10 pixels; each
                        // selection of tab 2 moves it by another arrow width and height, since the
                        // margins are read back from the view each time.
                        if (1 <= orbitDiameter && 10 >= orbitDiameter) {
                            val arrow: ImageView = findViewById(R.id.arrow)
                            val arrowParam =
                                (arrow.layoutParams as CoordinatorLayout.LayoutParams)
                            arrowParam.leftMargin = arrowParam.leftMargin + arrow.width
                            arrowParam.topMargin = arrowParam.topMargin + arrow.height
                            arrow.setLayoutParams(arrowParam)
                            arrow.setVisibility(View.VISIBLE)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        infoListView.setVisibility(View.INVISIBLE)
                        objectImage.setVisibility(View.INVISIBLE)
                    }
                    1 -> {
                        infoTextView.setVisibility(View.INVISIBLE)
                        objectImage.setVisibility(View.INVISIBLE)
                    }
                    2 -> {
                        val modelImage: ImageView = findViewById(R.id.modelImage)
                        modelImage.setVisibility(View.INVISIBLE)
                        val modelImageText: TextView = findViewById(R.id.modelText)
                        modelImageText.setVisibility(View.INVISIBLE)
                        val arrow: ImageView = findViewById(R.id.arrow)
                        arrow.setVisibility(View.INVISIBLE)
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        val distance = niceLengthValueOf(objectInfo.distance)
        val distanceText =
            "${getString(R.string.reality).capitalize()}: ${lengthValueOf(distance)}"
        // A null modeldistance throws here, for every type of object.
        val modelDistance = niceLengthValueOf(objectInfo.modeldistance!!)
        val modeldistanceText =
            "${getString(R.string.trail).capitalize()}: ${lengthValueOf(modelDistance)}"

        val diameterText: String
        val modelDiameterText: String
        // Objects without a diameter get empty texts; with one, modeldiameter must also be set or
        // the !! throws.
        if (objectInfo.diameter != null) {
            val diameter = niceLengthValueOf(objectInfo.diameter!!)
            diameterText =
                "${getString(R.string.reality).capitalize()}: ${lengthValueOf(diameter)}"
            val modelDiameter = niceLengthValueOf(objectInfo.modeldiameter!!)
            modelDiameterText =
                "${getString(R.string.trail).capitalize()}: ${lengthValueOf(modelDiameter)}"
        } else {
            diameterText = ""
            modelDiameterText = ""
        }

        var orbitPeriodText: String
        if (objectInfo.orbitperiod != null) {
            val orbitPeriod = niceTimeValueOf(objectInfo.orbitperiod!!)
            orbitPeriodText =
                "${getString(R.string.orbitPeriod).capitalize()}: ${timeValueOf(orbitPeriod)}"
        } else {
            orbitPeriodText = ""
        }

        val extentText: String
        val modelExtentText: String
        // A set extent needs a set modelextent, otherwise the !! throws.
        if (objectInfo.extent != null) {
            val extent = niceLengthValueOf(objectInfo.extent!!)

            extentText =
                "${getString(R.string.reality).capitalize()}: ${lengthValueOf(extent)}"

            val modelExtent = niceLengthValueOf(objectInfo.modelextent!!)
            modelExtentText =
                "${getString(R.string.trail).capitalize()}: ${lengthValueOf(modelExtent)}"
        } else {
            extentText = ""
            modelExtentText = ""
        }

        // The sun row shows only the diameter, other stars add the distance; planets and dwarf
        // planets share the same three rows, and an unknown type yields a single "Unknown Object"
        // row.
        when (objectInfo.type) {
            "star" -> {
                if (objectInfo.name == getString(R.string.sun)) {
                    infoList = listOf(
                        InfoItem(getString(R.string.diameter), diameterText, modelDiameterText)
                    )
                } else {
                    infoList = listOf(
                        InfoItem(
                            getString(R.string.distanceToSun),
                            distanceText,
                            modeldistanceText
                        ),
                        InfoItem(getString(R.string.diameter), diameterText, modelDiameterText)
                    )
                }
            }
            "planet" -> {
                infoList = listOf(
                    InfoItem(
                        getString(R.string.distanceToSun).capitalize(),
                        distanceText,
                        modeldistanceText
                    ),
                    InfoItem(
                        getString(R.string.diameter).capitalize(),
                        diameterText,
                        modelDiameterText
                    ),
                    InfoItem(getString(R.string.orbit).capitalize(), orbitPeriodText, "")
                )
            }
            "dwarfplanet" -> {
                infoList = listOf(
                    InfoItem(
                        getString(R.string.distanceToSun).capitalize(),
                        distanceText,
                        modeldistanceText
                    ),
                    InfoItem(
                        getString(R.string.diameter).capitalize(),
                        diameterText,
                        modelDiameterText
                    ),
                    InfoItem(getString(R.string.orbit).capitalize(), orbitPeriodText, "")
                )
            }
            "object" -> {
                infoList = listOf(
                    InfoItem(
                        getString(R.string.distanceToSun).capitalize(),
                        distanceText,
                        modeldistanceText
                    )
                )
            }
            "region" -> {
                infoList = listOf(
                    InfoItem(
                        getString(R.string.distanceToSun).capitalize(),
                        distanceText,
                        modeldistanceText
                    ),
                    InfoItem(getString(R.string.extent).capitalize(), extentText, modelExtentText),
                    InfoItem(getString(R.string.orbit).capitalize(), orbitPeriodText, "")
                )
            }
            else -> {
                infoList = listOf(InfoItem("Unknown Object", "", ""))
            }
        }

        // The adapter holds the list assigned above; a new list needs a new adapter or a change to
        // this one.
        val infoListAdapter = InfoItemArrayAdapter(this, infoList)

        infoListView.setAdapter(infoListAdapter)
    }

    override fun onDestroy() {
        super.onDestroy()

        if (isFinishing) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on each return to the activity, replacing its flags with hidden
        // navigation in sticky immersive mode, so the light status bar flag from onCreate no
        // longer remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.navigationBarColor = window.decorView.resources.getColor(R.color.myBlue)
        }
    }

    /**
     * Divides by the source unit's factor and multiplies by the target's, keeping the numeral:
     * quantity 5 with factor 1000 into factor 1 gives 0.005.
     */
    fun convert(x: Value, y: Unit): Value {
        val quantity = (x.quantity / x.unit.factor) * y.factor

        return Value(quantity, x.numeral, y)
    }

    /**
     * Sets bits with OR or clears them with AND of the inverse, then assigns the attributes back
     * so the window applies them: flags 0101 with bits 0100 cleared gives 0001.
     */
    private fun setWindowFlag(bits: Int, on: Boolean) {
        val winParams = window.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        window.attributes = winParams
    }
}
