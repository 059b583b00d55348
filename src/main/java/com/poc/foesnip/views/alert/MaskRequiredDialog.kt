package com.poc.foesnip.views.alert

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import com.poc.foesnip.MainActivity
import com.poc.foesnip.R

class MaskRequiredDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val view: View = inflater.inflate(R.layout.dialog_mask_required, null)
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setView(view)
        // Not cancelable, so back presses and outside taps do not dismiss it, and OK is the only
        // way to close it.
        isCancelable = false

        alertDialogBuilder.setPositiveButton("OK"
        ) { _, _ ->
            val activity = activity as? MainActivity
            activity?.finish()
        }

        // Create the AlertDialog object and return it
        return alertDialogBuilder.create()
    }
}
