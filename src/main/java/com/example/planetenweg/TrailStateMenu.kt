/*
 * A state entry of the trail menu, named by device language; with exactly one trail it takes that
 * trail's name and exposes it as singleTrail.
 */
package com.example.planetenweg

import java.util.Locale

class TrailStateMenu(
    val allNames: LanguageTranslations,
    val subSubItems: List<TrailInfo>)
{
    /**
     * Must precede visibleName, whose initializer may set it false.
     */
    var isSubSubMenu: Boolean = true
    val visibleName: String = checkName()
    lateinit var singleTrail: TrailInfo

    private fun checkName(): String {
        val name = when(Locale.getDefault().language) {
            "de" -> allNames.german
            "es" -> allNames.spanish
            else -> allNames.english
        }
        // a state with a single trail takes over that trail's name
        if (subSubItems.size == 1) {
            val name = subSubItems[0].name
            singleTrail = subSubItems[0]
            isSubSubMenu = false
            return name
        }
        return name
    }
}
