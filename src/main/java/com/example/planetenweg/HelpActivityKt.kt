package com.example.planetenweg

import android.content.Context

/**
 * A process-wide value, so it survives activity recreation; only the orientation bit is tested.
 */
var oldConfigInt = 0
lateinit var helpContext: Context

var firstCallToHelp = true
