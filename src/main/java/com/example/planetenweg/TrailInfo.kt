/*
 * Names one trail, its data file and scale, plus its menu item.
 */
package com.example.planetenweg

import android.view.MenuItem

class TrailInfo(
    val name: String,
    val fileName: String,
    val scale: Double
) {
    lateinit var item: MenuItem
}
