/*
 * Top of the trail menu: the list of country entries.
 */
package com.example.planetenweg

class TrailMenu(
    val items: List<TrailCountryMenu>
)
