package com.example.planetenweg

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

/**
 * A process-wide value, so it survives activity recreation; only the orientation bit is tested.
 */
var oldConfigInt = 0
lateinit var helpContext: Context

var firstCallToHelp = true

/**
 * Hosts both help dialogs, whose onAttach casts the host to these listener interfaces. Dropping
 * either interface makes showing that dialog throw.
 */
class HelpActivity : AppCompatActivity(),
        HelpIntroDialogFragment.HelpIntroDialogListener,
        HelpButtonDialogFragment.HelpButtonDialogListener
{
        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setContentView(R.layout.activity_help)

                // set status bar and menu bar background color
                if (Build.VERSION.SDK_INT >= 21) {
                        window.navigationBarColor = resources.getColor(R.color.myBlue)
                        window.statusBarColor = resources.getColor(R.color.myBlue)
                }

                // Stored globally because HelpIntroDialogFragment reads preferences through
                // helpContext, so it must be set before helpIntro() runs. The application context
                // keeps no closed help screen alive.
                helpContext = applicationContext

                // the "firstCall" extra tells whether help was opened at app start;
                // without extras it counts as the first call
                val helpIntent = intent
                val intentExtras = helpIntent.extras
                firstCallToHelp = if (intentExtras != null) {
                        intentExtras.getBoolean("firstCall")
                } else {
                        true
                }

                // skip the intro when the activity was recreated after an orientation change
                // (oldConfigInt is recorded in onDestroy)
                if ((oldConfigInt and ActivityInfo.CONFIG_ORIENTATION) != ActivityInfo.CONFIG_ORIENTATION &&
                        ! getSharedPreferences("PREFERENCE", 0).getBoolean("welcome_status", false))
                {
                        helpIntro()
                }
        }

        // OK only lets the dialog dismiss itself; nothing else happens.
        override fun onDialogOKClick(dialog: DialogFragment) {}

        override fun onDialogBackClick(dialog: DialogFragment) {
                // Back in either dialog closes the whole help screen, not just the dialog.
                finish()
        }

        // changingConfigurations is zero unless the activity is destroyed for a configuration
        // change, so a normal finish clears the orientation bit for the next onCreate.
        override fun onDestroy() {
                super.onDestroy()
                // document orientation change status
                oldConfigInt = changingConfigurations
        }

        private fun helpIntro() {
                val newIntroDialog = HelpIntroDialogFragment()
                newIntroDialog.show(supportFragmentManager, "HelpIntro")
        }

        private fun helpButton(buttonKey: String) {
                val newButtonDialog = HelpButtonDialogFragment()
                // The key becomes the fragment tag, which HelpButtonDialogFragment switches on, so
                // keys must match its cases.
                newButtonDialog.show(supportFragmentManager, buttonKey)
        }

        // Expects a CheckBox; any other view makes the cast throw. apply() writes the same
        // welcome_status key that onCreate tests.
        fun onCheckBoxClick(checkBoxView: View) {
                val activePreferences = helpContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)

                val prefEditor = activePreferences.edit()

                val checkBox = checkBoxView as CheckBox
                prefEditor.putBoolean("welcome_status", checkBox.isChecked).apply()
        }

        // The unused View parameter matches the signature Android requires for click handlers
        // named in XML.
        fun sunHelpButton(button: View) {
                helpButton("SunMarker")
        }

        fun greenManHelpButton(button: View) {
                helpButton("GreenMan")
        }

        fun orbitCircleHelpButton(button: View) {
                helpButton("OrbitCircle")
        }

        fun controlButtonHelpButton(button: View) {
                helpButton("ControlButton")
        }

        fun zoomButtonHelpButton(button: View) {
                helpButton("ZoomButton")
        }

        fun notificationHelpButton(button: View) {
                helpButton("Notification")
        }
}
