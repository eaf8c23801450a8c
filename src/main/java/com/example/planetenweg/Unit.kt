/*
 * Pairs a unit's name with a numeric factor.
 */
package com.example.planetenweg

class Unit(
    val name: String,
    val factor: Double
    )
