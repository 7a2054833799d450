/*
 * Shows a rating prompt that cannot be dismissed by back press or outside touch, titled with an
 * app name taken from the fragment arguments or, after recreation, from saved state. Each button
 * is forwarded to a weakly held Callback: rate opens the store and then calls onRate, stop calls
 * onStop and later calls onLater. newInstance sets both the argument that onCreate requires and
 * the callback the buttons read. show() adds the fragment under a fixed tag only when none is
 * already present, and logs and skips the show if the fragment manager throws
 * IllegalStateException.
 */
package com.evtatec.rating

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evtatec.android.util.openPlayStore
import java.lang.ref.WeakReference

class RatingDialogFragment : DialogFragment() {

    interface Callback {
        fun onRate()
        fun onStop()
        fun onLater()
    }

    private lateinit var appName: String
    /**
     * Held weakly so the dialog does not keep its callback alive; once the callback is collected,
     * button presses only dismiss the dialog.
     */
    private lateinit var callbackRef: WeakReference<Callback>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the name comes from the bundle written by onSaveInstanceState rather
        // than from the arguments; a missing name from either source throws.
        appName = if (savedInstanceState != null) {
            savedInstanceState.getString(APP_NAME_KEY, null)
                ?: throw IllegalStateException("App name not saved")
        } else {
            arguments?.getString(APP_NAME_KEY, null)
                ?: throw IllegalArgumentException("No app name given")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(APP_NAME_KEY, appName)
    }

    /**
     * Internal so RatingManager can reattach itself to a dialog the framework recreated, whose new
     * instance has no callback of its own.
     */
    internal fun setCallback(callback: Callback) {
        callbackRef = WeakReference(callback)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        return with(AlertDialog.Builder(requireContext())) {
            setTitle(getString(R.string.rating_dialog_title, appName))
            setMessage(R.string.rating_dialog_message)
            setPositiveButton(R.string.rating_dialog_rate) { _, _ ->
                openPlayStore(requireContext())
                callbackRef.get()?.onRate()
            }
            setNegativeButton(R.string.rating_dialog_stop) { _, _ ->
                callbackRef.get()?.onStop()
            }
            setNeutralButton(R.string.rating_dialog_later) { _, _ ->
                callbackRef.get()?.onLater()
            }
            // Together with setCanceledOnTouchOutside(false), this leaves the three buttons as the
            // only ordinary way to close the dialog.
            setCancelable(false)
            create().also {
                it.setCanceledOnTouchOutside(false)
            }
        }
    }

    /**
     * Treats a cancel like "later" when the callback is still reachable; otherwise only the
     * default cancel handling runs.
     */
    override fun onCancel(dialog: DialogInterface) = callbackRef.get()?.onLater() ?: super.onCancel(dialog)

    /**
     * IllegalStateException might be thrown while showing the dialog; it is logged and the dialog is not displayed.
    */
    fun show(fragmentManager: FragmentManager) {
        // The lock lives in the companion, so show calls on any instance run their check-then-add
        // one at a time. executePendingTransactions makes the new fragment findable by tag before
        // the lock is released, so a second call sees it and does nothing.
        synchronized(showLock) {
            with(fragmentManager) {
                if (findFragmentByTag(TAG) == null) {
                    try {
                        show(fragmentManager, TAG)
                        executePendingTransactions()
                    } catch (e: IllegalStateException) {
                        Log.e(TAG, "Not displaying RatingDialog", e)
                    }
                }
            }
        }
    }

    companion object {

        const val TAG = "RatingDialogFragment"

        private const val APP_NAME_KEY = "APP_NAME_KEY"
        private val showLock = Object()

        fun newInstance(applicationName: String, callback: Callback): RatingDialogFragment {
            return RatingDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(APP_NAME_KEY, applicationName)
                }
                setCallback(callback)
            }
        }

    }

}
