package com.example.planetenweg

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

/**
 * Shows a confirm dialog and reports the button choice to the hosting activity through
 * SunPositionDialogListener.
 */
class SunPositionDialogFragment: DialogFragment() {
    /**
     * Set in onAttach; the button handlers rely on it being set before the dialog is shown.
     */
    internal lateinit var listener: SunPositionDialogListener

    /**
     * Interface to pass the button clicks of the dialog
     * to the hosting activity
     */
    interface SunPositionDialogListener {
        fun onDialogPositiveClick(dialog: DialogFragment)
        fun onDialogNegativeClick(dialog: DialogFragment)
    }

    /**
     * Gets the listener from the hosting context
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The hosting activity must implement SunPositionDialogListener. Otherwise attaching
            // fails with a ClassCastException naming the context.
            listener = context as SunPositionDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException((context.toString() +
                    " must implement SunPositionDialogListener"))
        }
    }

    /**
     * Create the dialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without an attached activity no builder can be made, so this throws instead of returning
        // a dialog.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.SunPositionDialog)
                    .setTitle(getString(R.string.SunPositionDialogTitle))
                    .setPositiveButton(R.string.SunPositionPositive,
                        DialogInterface.OnClickListener { dialog, id ->
                            // Send the positive button event back to the host activity
                            listener.onDialogPositiveClick(this)
                        })
                    .setNegativeButton(R.string.SunPositionNegative,
                        DialogInterface.OnClickListener { dialog, id ->
                            // Send the negative button event back to the host activity
                            listener.onDialogNegativeClick(this)
                        })
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
