/*
 * Builds the help dialog for one on-screen control, choosing its title and HTML message from the
 * tag that the host passed to show(). The host must implement HelpButtonDialogListener, because
 * onAttach casts the context to it and both buttons report back through it. In HelpActivity, Back
 * finishes the activity and OK does nothing.
 */
package com.example.planetenweg

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import androidx.fragment.app.DialogFragment

class HelpButtonDialogFragment : DialogFragment() {
    /**
     * Set in onAttach, which runs before onCreateDialog, so the button lambdas always find it
     * initialised.
     */
    internal lateinit var listener: HelpButtonDialogListener

    interface HelpButtonDialogListener {
        fun onDialogOKClick(dialog: DialogFragment)
        fun onDialogBackClick(dialog: DialogFragment)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that lacks the interface fails here with a clearer message, not later on a click.
        try {
            // Instantiate the HelpButtonDialogListener so we can send events to the host
            listener = context as HelpButtonDialogListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException((context.toString() +
                    " must implement HelpButtonDialogListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        return activity?.let {
            // Every branch of the when assigns both values, so they are always set before the
            // builder reads them.
            lateinit var dialogTitle: String
            lateinit var dialogMessage: String
            // determine which button called the help Dialog (acquire tags)
            when (tag) {
                "GreenMan" -> {
                    dialogTitle = getString(R.string.GreenManHelpTitle)
                    dialogMessage = getString(R.string.GreenManHelp)
                }
                "SunMarker" -> {
                    dialogTitle = getString(R.string.SunMarkerHelpTitle)
                    dialogMessage = getString(R.string.SunMarkerHelp)
                }
                "OrbitCircle" -> {
                    dialogTitle = getString(R.string.OrbitCircleHelpTitle)
                    dialogMessage = getString(R.string.OrbitCircleHelp)
                }
                "ZoomButton" -> {
                    dialogTitle = getString(R.string.ZoomButtonHelpTitle)
                    dialogMessage = getString(R.string.ZoomButtonHelp)
                }
                "ControlButton" -> {
                    dialogTitle = getString(R.string.ControlButtonHelpTitle)
                    dialogMessage = getString(R.string.ControlButtonHelp)
                }
                "Notification" -> {
                    dialogTitle = getString(R.string.NotificationHelpTitle)
                    dialogMessage = getString(R.string.NotificationHelp)
                }
                else -> {
                    dialogTitle = "Error in Dialog Handler!"
                    dialogMessage = "Help Dialog"
                }
            }

            val builder = AlertDialog.Builder(it)
            builder.apply {
                setPositiveButton(R.string.HelpIntroOK) { _, _ ->
                    listener.onDialogOKClick(this@HelpButtonDialogFragment)
                }
                setNegativeButton(R.string.HelpIntroBack) { _, _ ->
                    listener.onDialogBackClick(this@HelpButtonDialogFragment)
                }
                setTitle(dialogTitle)
                // The flag form of Html.fromHtml only exists from API 24. FROM_HTML_MODE_LEGACY
                // keeps the same rendering as the older one-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setMessage(Html.fromHtml(dialogMessage, Html.FROM_HTML_MODE_LEGACY))
                } else {
                    setMessage(Html.fromHtml(dialogMessage))
                }
            }

            // This becomes the value of let. If the fragment has no activity, the elvis operator
            // throws IllegalStateException instead.
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
