package com.evtatec.calculator.export

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.evtatec.calculator.R
import com.evtatec.iink.MimeType

/**
 * ExportFormatChooserDialog is a dialog that allows the user to choose an export format
 */
class ExportFormatChooserDialog : DialogFragment() {

    /**
     * A callback for the dialog notifies the caller when the dialog is cancelled or a format is chosen
     */
    interface Callback {
        /**
         * Notifies the caller of a format choice
         * @param mimeType the type of MimeType.
         */
        fun onFormatChosen(mimeType: MimeType)

        /**
         * Notifies the caller that the dialog was cancelled
         */
        fun onCancelled()
    }

    /**
     * The [Callback] to call when a format is chosen
     */
    private var callback: Callback? = null

    /**
     * The [Array] of the available [MimeType]
     */
    private lateinit var availableMimeTypes: Array<MimeType>

    /**
     * The current chosen [MimeType]
     */
    private lateinit var chosenMimeType: MimeType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = requireNotNull(arguments)
        // Arguments must hold the type names written by newInstance; a missing list throws,
        // failing creation.
        availableMimeTypes =
                (bundle.getStringArrayList(MIME_TYPES_KEY)
                        ?.map { typeName -> MimeType.fromTypeName(typeName) }
                        ?.toTypedArray()
                        ?: throw IllegalArgumentException("no mime types provided"))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Resets the selection to the first entry each time the dialog is built, matching the
        // checked item passed to setSingleChoiceItems. An empty list throws here.
        chosenMimeType = availableMimeTypes[0]
        val builder = AlertDialog.Builder(context)
        val availableMimeTypeNames =
                availableMimeTypes.map { mimeType -> mimeType.name }.toTypedArray()
        builder.setTitle(R.string.export_format_dialog_title)
        builder.setSingleChoiceItems(availableMimeTypeNames, 0) { _, which ->
            chosenMimeType = availableMimeTypes[which]
        }

        return builder
                .setPositiveButton(R.string.export_format_choose_valid) { _, _ ->
                    callback?.onFormatChosen(chosenMimeType)
                }
                .setNegativeButton(R.string.export_format_choose_cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .setCancelable(true)
                .create().apply {
                    // Touching outside cancels the dialog, which reaches onCancel just like the
                    // negative button.
                    setCanceledOnTouchOutside(true)
                }
    }

    override fun onCancel(dialog: DialogInterface) {
        // Base cancel handling runs only when no callback is set. The callback is not saved in
        // arguments, so after the fragment is recreated it is null.
        callback?.onCancelled()
                ?: super.onCancel(dialog)
    }

    companion object {
        /**
         * The tag of the ExportFormatChooserDialog
         */
        const val TAG = "ExportFormatChooserDialog"

        private const val MIME_TYPES_KEY = "MIME_TYPES_KEY"

        /**
         * Factory that creates an ExportFormatChooserDialog based on an array of [MimeType] and a
         * [Callback]
         */
        @JvmStatic
        fun newInstance(mimeTypes: Array<MimeType>,
                        callback: Callback): ExportFormatChooserDialog {
            return ExportFormatChooserDialog().apply {
                this.callback = callback
                arguments = Bundle().apply {
                    // Stores the type names rather than the enum names; onCreate converts them
                    // back with fromTypeName. JIIX is filtered out, so it is never offered.
                    putStringArrayList(
                            MIME_TYPES_KEY,
                            ArrayList(mimeTypes
                                    .filter { mimeType -> mimeType != MimeType.JIIX } // Disallow JIIX
                                    .map { mimeType -> mimeType.typeName }))
                }
            }
        }
    }
}
