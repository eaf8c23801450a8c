package com.example.planetenweg

import android.widget.TextView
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
