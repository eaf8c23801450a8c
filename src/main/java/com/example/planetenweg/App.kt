/*
 * Keeps the running Application and its Resources in companion fields, set in onCreate, so code
 * without a Context can reach them.
 */
package com.example.planetenweg

import android.app.Application
import android.content.res.Resources

class App: Application() {

    companion object {
        lateinit var instance: Application
        lateinit var resourses: Resources
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        resourses = resources
    }
}
