/*
 * Shows a dialog with two checkboxes preset from resource defaults, and reports the final choices,
 * or a cancel, to callback.
 */
package com.evtatec.calculator.analytics

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evtatec.calculator.R

/**
 * Asks on first run for the user's consent to app analytics and to crash reports.
 */
class UserConsentDialogFragment : DialogFragment() {

    interface Callback {
        fun userConsentFinished(appAnalytics: Boolean, crashReports: Boolean)
        fun userConsentDismissed()
    }

    /**
     * Set by the owner before the dialog shows; while it is null, both outcomes are dropped.
     */
    var callback: Callback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Checked items: app analytics, crash reports.
        val choices = booleanArrayOf(resources.getBoolean(R.bool.pref_defaultAppAnalytics),
            resources.getBoolean(R.bool.pref_defaultCrashReports))
        // The order of the array's items must match choices: index 0 is app analytics, 1 is crash
        // reports. There is no negative button, so the user either accepts or cancels.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.user_consent_title)
            .setMultiChoiceItems(R.array.user_consent_choices, choices) { _, which, isChecked ->
                choices[which] = isChecked
            }
            .setPositiveButton(R.string.user_consent_accept) { _, _ ->
                callback?.userConsentFinished(choices[0], choices[1])
            }
            .create()
    }

    /**
     * Back or a touch outside lands here. Accepting dismisses without cancelling, so it doesn't
     * reach this method.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.userConsentDismissed()
    }

    companion object {
        @JvmStatic
        fun newInstance() = UserConsentDialogFragment()
    }
}
