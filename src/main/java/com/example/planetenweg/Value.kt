/*
 * A numeric quantity with its numeral text and its unit.
 */
package com.example.planetenweg

class Value(
    var quantity: Double,
    var numeral: String,
    var unit: Unit
    )
