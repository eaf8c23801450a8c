/*
 * Checks how lengths in metres and times in days are shown with a unit, how numbers are rounded to
 * significant digits, and how conversion between units works, with values just below and at each
 * point where the unit changes.
 */
package com.example.planetenweg

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitsTest {
    private fun length(x: Double) = lengthValueOf(niceLengthValueOf(x))
    private fun time(x: Double) = timeValueOf(niceTimeValueOf(x))

    @Test
    fun lengthsTakeTheirUnitAtEachThreshold() {
        // 1.4999e11 m still reads "150 million km", while 1.5e11 m reads "1 AU", so the unit is
        // picked from the value before it is rounded to three digits.
        assertEquals(
            listOf("999 µm", "1 mm", "1 cm", "99.9 cm", "1 m", "999 m", "1 km", "1,230 km", "1 million km",
                "150 million km", "1 AU", "8.25 AU"),
            listOf(0.000999, 0.001, 0.01, 0.999, 1.0, 999.0, 1000.0, 1.23456e6, 1e9, 1.4999e11, 1.5e11, 1.234e12).map(::length))
        assertEquals(listOf("0.529 light years", "4.24 light years", "1 million light years", "2.5 billion light years"),
            listOf(5e15, 4.011e16, 9.4607304725808E21, 2.5 * 9.4607304725808E24).map(::length))
    }

    @Test
    fun timesTakeTheirUnitAtEachThreshold() {
        // The million-year case implies a year of 365.25636042 days, so 90561.3 days is 247.9
        // years, shown as 248; 731.9 days stays "732 days" because years start only at 732.
        assertEquals(
            listOf("3.5 days", "10 days", "732 days", "2 years", "248 years", "1 million years", "4.6 billion years"),
            listOf(3.456, 10.0, 731.9, 732.0, 90561.3, 3.6525636042E08, 4.6 * 3.6525636042E11).map(::time))
    }

    @Test
    fun roundKeepsSignificantDigitsFromOneUp() {
        // Places are counted from the highest digit but never past the ones: 1234.56 to 3 gives
        // 1230 and 3.456 to 2 gives 3.5, while below 1 the count becomes decimal places, so 0.0123
        // to 2 gives 0.01.
        assertEquals(123.0, 123.456.round(3), 0.0)
        assertEquals(1230.0, 1234.56.round(3), 1e-9)
        assertEquals(0.01, 0.0123.round(2), 1e-12)
        assertEquals(3.5, 3.456.round(2), 1e-12)
    }

    @Test
    fun convertGoesThroughTheBaseUnit() {
        // 5000 mm comes out as 5 m, and the result carries the target unit.
        val value = PlanetActivity().convert(Value(5000.0, " ", millimeter), meter)
        assertEquals(5.0, value.quantity, 1e-12)
        assertEquals(meter, value.unit)
        assertEquals(0.001, PlanetActivity().convert(Value(1.0, " ", meter), kilometer).quantity, 1e-12)
    }
}
