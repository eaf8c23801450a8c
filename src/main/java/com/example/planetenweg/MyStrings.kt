/*
 * Holds the localized unit and number words used to label formatted lengths and times. The
 * companion values are read once from App.resourses on first use, so they keep the language that
 * was active at that moment.
 */
package com.example.planetenweg

class MyStrings {
    companion object {
        val meter = App.resourses.getString(R.string.meter)
        val centimeter = App.resourses.getString(R.string.centimeter)
        val millimeter = App.resourses.getString(R.string.millimeter)
        val micrometer = App.resourses.getString(R.string.micrometer)
        val kilometer = App.resourses.getString(R.string.kilometer)
        val au = App.resourses.getString(R.string.astronomical_unit)
        val ly = App.resourses.getString(R.string.light_year)
        val days = App.resourses.getString(R.string.days)
        val years = App.resourses.getString(R.string.years)
        val million = App.resourses.getString(R.string.million)
        val billion = App.resourses.getString(R.string.billion)
    }
}
