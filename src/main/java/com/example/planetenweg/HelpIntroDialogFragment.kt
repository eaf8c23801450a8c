package com.example.planetenweg

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment

/**
 * The intro help dialog; it may add a checkbox whose state lands in the welcome_status preference.
 */
class HelpIntroDialogFragment : DialogFragment() {
    internal lateinit var listener: HelpIntroDialogListener

    /* The activity that creates an instance of this dialog fragment must
        * implement this interface in order to receive event callbacks.
    */
    interface HelpIntroDialogListener {
        fun onDialogOKClick(dialog: DialogFragment)
        fun onDialogBackClick(dialog: DialogFragment)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Instantiate the HelpIntroDialogListener so we can send events to the host
            listener = context as HelpIntroDialogListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException((context.toString() +
                    " must implement HelpIntroDialogListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setPositiveButton(R.string.HelpIntroOK) { _, _ ->
                listener.onDialogOKClick(this@HelpIntroDialogFragment)
            }
                .setNegativeButton(R.string.HelpIntroBack) { _, _ ->
                    listener.onDialogBackClick(this@HelpIntroDialogFragment)
                }
                    .setTitle(getString(R.string.HelpIntroTitle))

            // Always get checkbox state
            val readPref = helpContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
            // This goes through helpContext, so HelpActivity must assign it before the dialog is
            // created.
            val welcomeState = readPref.getBoolean("welcome_status", false)

            // The checkbox appears only for a later visit when the user has not opted out. Once
            // welcome_status is true, HelpActivity also skips this intro.
            if (!firstCallToHelp && !welcomeState)   // show checkbox only when help was not opened at app start
            {
                // With a null root, layout params on the inflated root view are ignored.
                builder.setView(LayoutInflater.from(activity).inflate(R.layout.welcome_checkbox,null))
            }

            // Set the default message (HelpIntro)
            builder.setMessage(R.string.HelpIntroDialog)

            // Create the AlertDialog object and return it
            return builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
