/*
 * Handles any broadcast it is registered for by showing the action name in a toast and starting
 * MapsActivity in a new task, passing the action along as the "startingIntent" extra.
 */
package com.example.planetenweg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class MyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Toast.makeText(context, "Es geht zu Ende: " + intent.action, Toast.LENGTH_LONG).show()
        val intentToGo = Intent(context, MapsActivity::class.java)
        intentToGo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentToGo.addCategory(Intent.CATEGORY_LAUNCHER);
        intentToGo.putExtra("startingIntent", intent.action)
        context.startActivity(intentToGo)
    }
}
