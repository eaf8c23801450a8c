/*
 * A country entry of the trail menu, named by device language; with a single state it takes that
 * state's name, and becomes a direct trail entry when that state holds only one trail.
 */
package com.example.planetenweg

import java.util.Locale

class TrailCountryMenu(
    val allNames: LanguageTranslations,
    val subItems: List<TrailStateMenu>)
{
    /**
     * Declared before visibleName so the false set by checkName is not overwritten.
     */
    var isSubMenu: Boolean = true
    val visibleName: String = checkName()
    lateinit var singleTrail: TrailInfo

    private fun checkName(): String {
        val name = when(Locale.getDefault().language) {
            "de" -> allNames.german
            "es" -> allNames.spanish
            else -> allNames.english
        }
        // a country with a single state takes over that state's name
        if (subItems.size == 1) {
            val name = subItems[0].visibleName
            if (!subItems[0].isSubSubMenu) {
                isSubMenu = false
                singleTrail = subItems[0].subSubItems[0]
            }
            return name
        }
        return name
    }
}
