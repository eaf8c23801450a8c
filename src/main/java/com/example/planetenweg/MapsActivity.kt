package com.example.planetenweg

import android.location.Location
import java.math.RoundingMode
import java.text.DecimalFormat

// Constants
const val payVersion = 2
const val advertisingVersion = 1
const val basicVersion = 0
const val specialVersion = 3

const val followGreenMan = 2  // values for focus
const val focusOnGreenMan = 1
const val focusOnSun = 0

const val maxNumberOfObjects = 40
const val wasApproachedNotChanged = 0
const val wasApproachedChanged = 1
const val olbersTrailId = 0 // trail id of the Olbers trail

// Variables
var trailScale = 1E09 // model scale, see downscale()
var solarLatitude: Double = 53.11933979 // position of the sun
var solarLongitude: Double = 8.807246439
var appVersion = basicVersion // one of basicVersion, advertisingVersion, payVersion or specialVersion
var focus = focusOnSun // one of focusOnSun, focusOnGreenMan or followGreenMan
var currentTrailId = olbersTrailId // id of the current trail
var currentTrail = "Olbers" // name of the current trail
var sunApproached = false
var geolocationRefused = false
var zoomDefault = 15F
var actualNumberOfObjects = 0
/**
 * Reading it before the first assignment throws.
 */
lateinit var lastLocation: Location

/**
 * These arrays have a fixed capacity of maxNumberOfObjects entries.
 */
var wasApproachedStates = BooleanArray(maxNumberOfObjects)
lateinit var trail: Trail // the current trail
var objectLongitudes = DoubleArray(maxNumberOfObjects)
var objectLatitudes = DoubleArray(maxNumberOfObjects)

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
 * At the default scale, 1 AU (1.496E11 m) becomes 149.6 m.
 */
fun downscale(x: Double) = x / trailScale

fun niceLengthValueOf(x: Double): Value =
        if (x < 0.001) Value(x * 1E06, " ", micrometer)
    else if (x < 0.01) Value(x * 1000.0, " ", millimeter)
    else if (x < 1.0) Value(x * 100.0, " ", centimeter)
    else if (x < 1000.0) Value(x, " ", meter)
    else if (x < 1E09) Value(x / 1000.0, " ", kilometer)
    else if (x < 1.5E11) Value(x / 1E09, " " + MyStrings.million + " ", kilometer)
    else if (x < 5E15) Value(x / 1.495978707E11, " ", au)
    else if (x < 9.4607304725808E21) Value(x / 9.4607304725808E21, " " + MyStrings.million + " ", ly)
    else Value(x / 9.4607304725808E24, " " + MyStrings.billion + " ", ly)

fun niceTimeValueOf(x: Double): Value =
         if (x < 732.0) Value(x,      " ", days)
    else if (x < 3.6525636042E08)  Value(x / 365.25636042, " ", years)
    else if (x < 3.6525636042E11) Value(x / 3.6525636042E08, " " + MyStrings.million + " ", years)
           else Value(x / 3.6525636042E11, " " + MyStrings.billion + " ", years)

fun lengthValueOf(x: Value): String =  with(x) {
    val formatter = DecimalFormat("#,###.###")
    // This assigns into x, so the caller's Value changes too; 1234.56 becomes 1230, shown as
    // "1,230".
    quantity = quantity.round(3)
    formatter.roundingMode = RoundingMode.HALF_UP
    formatter.format(quantity) + numeral + unit.name
}

fun timeValueOf(x: Value): String =  with(x) {
    val formatter = DecimalFormat("#,###.##")
    // Values from 0 to 10 keep two significant digits, so 3.456 shows as 3.5.
    if (quantity >= 0 && quantity <= 10) quantity = quantity.round(2)
    else quantity = quantity.round(3)
    formatter.roundingMode = RoundingMode.HALF_UP
    formatter.format(quantity) + numeral + unit.name
}

// rounds to the given number of significant digits
fun Double.round(decimals: Int): Double {
    var factor = 1.0
    for (i in 0 until decimals) factor *= 10.0
    var div = 1.0
    while (this / div >= 1) {
        div *= 10
    }
    // Only for values of 1 or more does div become the power of ten above the value, which gives
    // significant digits: 123.456.round(3) has div 1000 and yields 123. Below 1 (and for
    // negatives) div stays 1, so it rounds to decimal places instead.
    return Math.rint(this / div * factor) / factor * div
}
