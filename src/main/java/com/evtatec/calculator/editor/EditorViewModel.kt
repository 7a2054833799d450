/*
 * Keeps a single Editor and its ContentPart alive across activity recreation, using parts held in
 * a ContentPackage. The setters for editor and contentPart close whatever they replace and hand
 * closed objects to RefWatcher for leak checking. loadEditor builds an editor only when the
 * display dpi changes, then attaches the current part and notifies the callback. The remaining
 * methods pass calls through to the editor and do nothing while no editor is loaded. onCleared
 * releases the editor, then the part, then the package, in that order.
 */
package com.evtatec.calculator.editor

import android.graphics.Rect
import android.util.Log
import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject
import com.evtatec.iink.ContentBlock
import com.evtatec.iink.ContentPackage
import com.evtatec.iink.ContentPart
import com.evtatec.iink.ConversionState
import com.evtatec.iink.Editor
import com.evtatec.iink.Engine
import com.evtatec.iink.IEditorListener
import com.evtatec.iink.IRenderTarget2
import com.evtatec.iink.MimeType
import com.evtatec.iink.ext.jiix.JIIX
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider
import com.evtatec.util.Optional2
import com.squareup.leakcanary.RefWatcher
import java.io.IOException

/**
 * ViewModel for [EditorActivity].
 *
 * Its role is to keep an open and valid [Editor] during [EditorActivity] lifecycle (on rotate screen for
 * example).
 */
internal class EditorViewModel(private val contentPackage: ContentPackage, private val refWatcher: RefWatcher) : ViewModel() {

    fun interface EditorViewModelListener {
        fun onEditorReady(editor: Editor)
    }

    var callback: EditorViewModelListener? = null

    /**
     * Assigning a new editor, or null, fully closes the previous one first, so at most one open
     * editor is held.
     */
    var editor: Editor? = null
        set(value) {
            field?.also { close(it) }
            field = value
        }
    var contentPart: ContentPart? = null
        set(value) {
            // Parts already closed elsewhere, such as by removePart, are not closed again or
            // watched.
            if (field?.isClosed == false) {
                field?.close()
                field?.let { refWatcher.watch(it) }
            }
            field = value
        }

    var canUndo : Boolean = false
        /**
         * JvmName makes Java callers see canUndo() rather than getCanUndo().
         */
        @JvmName("canUndo") get() = field
        set(value) {
            field = value
        }

    var canRedo : Boolean = false
        @JvmName("canRedo") get() = field
        set(value) {
            field = value
        }

    var isEmpty : Boolean = false
        get() = field
        set(value) {
            field = value
        }

    init {
        isEmpty = true
        // Every new view model starts with a fresh, empty "Math" part, which loadEditor later
        // attaches.
        contentPart = createPart()
    }

    fun loadEditor(
            engine: Optional2<Engine>,
            isMiddleDotEnabled: Boolean,
            xdpi: Float,
            ydpi: Float,
            fontMetricsProvider: FontMetricsProvider,
            rendererTarget: IRenderTarget2,
            theme: String
    ) {
        val currentEditor = editor
        val currentRenderer = currentEditor?.renderer

        // Rotation keeps the same dpi, so the existing editor is reused; a dpi change or a missing
        // editor or renderer forces a new one.
        if (currentEditor == null
                || currentRenderer == null
                || currentRenderer.dpiX != xdpi
                || currentRenderer.dpiY != ydpi) {
            // If the engine is absent, the editor becomes null and the callback is not called.
            editor = engine.get()?.let {
                createEditor(it, isMiddleDotEnabled, xdpi, ydpi, fontMetricsProvider, rendererTarget, theme)
            }
            editor?.part = contentPart
        }

        editor?.let { callback?.onEditorReady(it) }
    }

    private fun close(editor: Editor) {
        // The part is detached before the renderer and editor are closed, so the part can still be
        // closed separately by the contentPart setter.
        editor.part = null
        editor.setFontMetricsProvider(null)
        editor.configuration?.close()
        editor.renderer?.also {
            if (!it.isClosed) {
                it.close()
            }
            refWatcher.watch(it)
        }
        if (!editor.isClosed) {
            editor.close()
            refWatcher.watch(editor)
        }
    }

    fun updateMiddleDotSetting(isMiddleDotEnabled: Boolean) {
        editor?.configuration?.setString(
                "math.configuration.name",
                if (isMiddleDotEnabled) "Calculator" else "Calculator-no-middle-dot"
        )
        // Changing the configuration name takes effect by moving the editor onto a fresh, empty
        // part, which discards the current content.
        resetPart()
    }

    fun setAutoCalculate(key: String, value: Boolean, resetPart: Boolean) {
        val configuration = editor?.configuration ?: return
        // The current value is read with the new one as default, so an unset key counts as already
        // equal and nothing changes. The part is reset only on a real change and when resetPart is
        // true.
        if (configuration.getBoolean(key, value) != value) {
            configuration.setBoolean(key, value)
            if (resetPart) {
                resetPart()
            }
        }
    }

    fun updateMargins(editor: Editor, margins: EditorMargins) {
        // Builds {"math":{"margin":{"left":..,"top":..,"right":..,"bottom":..}}} and injects it
        // into the editor configuration.
        val configuration = JsonObject().apply {
            add("math", JsonObject().apply {
                add("margin", JsonObject().apply {
                    addProperty("left", margins.leftMarginMM)
                    addProperty("top", margins.topMarginMM)
                    addProperty("right", margins.rightMarginMM)
                    addProperty("bottom", margins.bottomMarginMM)
                })
            })
        }
        editor.configuration?.inject(configuration.toString())
    }

    /**
     * Return true if the editor is fully converted, or empty
     */
    fun isConverted(): Boolean {
        // If the editor or its root block is missing, this gives false.
        val state = editor?.rootBlock?.conversionState
        return state != null && !state.contains(ConversionState.HANDWRITING)
    }

    fun convert() {
        editor?.takeIf { !it.isClosed }?.convert(null, ConversionState.DIGITAL_EDIT)
    }

    fun openClipboardPart() {
        editor?.paste(0f, 0f)
    }

    fun hitBlock(x: Float, y: Float): ContentBlock? {
        return editor?.hitBlock(x, y)
    }

    fun undo() {
        editor?.undo()
    }

    fun redo() {
        editor?.redo()
    }

    fun clear() {
        editor?.clear()
    }

    fun addEditorListener(listener: IEditorListener) {
        // Remove first so the listener is never registered twice
        editor?.removeListener(listener)
        editor?.addListener(listener)
    }

    fun removeEditorListener(listener: IEditorListener) {
        editor?.removeListener(listener)
    }

    fun updateEditorState() {
        canUndo = editor?.canUndo() ?: false
        canRedo = editor?.canRedo() ?: false
        isEmpty = editor?.isEmpty(null) ?: true
    }

    fun createPart() = contentPackage.createPart("Math")
    /**
     * Removal and closing are both skipped for a null part. If the package refuses the part, it is
     * left open and the error is ignored.
     */
    fun removePart(part: ContentPart?) {
        try {
            part?.also {
                contentPackage.removePart(it)
                it.close()
            }
        } catch (e : IllegalArgumentException) {
            // the part could not be removed from the package, ignore it
            return
        }
    }

    private fun resetPart() {
        // The new part is created before the old one is removed and closed. The setter then skips
        // the already closed old part.
        val newPart = createPart()
        removePart(contentPart)
        contentPart = newPart
        editor?.part = contentPart
    }

    fun toText(contentBlock: ContentBlock?): String? {
        return try {
            editor?.export_(contentBlock, MimeType.TEXT)
        } catch (e: IOException) {
            Log.e("EditorViewModel", "Error while exporting to text", e)
            null
        }
    }

    /**
     * Export errors and JIIX parse state errors both give null after logging, as does a missing
     * editor.
     */
    fun toJIIX(contentBlock: ContentBlock?): JIIX? {
        return try {
            JIIX.fromString(editor?.export_(contentBlock, MimeType.JIIX))
        } catch (e: IOException) {
            Log.e("EditorViewModel", "Error while exporting to JIIX", e)
            null
        } catch (e: IllegalStateException) {
            Log.e("EditorViewModel", "Error while exporting to JIIX", e)
            null
        }
    }

    fun toScreenRect(contentBlock: ContentBlock?): Rect? {
        if (contentBlock == null) {
            return null
        }
        val viewTransform = editor
                ?.renderer
                ?.viewTransform
        if (viewTransform != null) {
            // Both corners of the box are mapped through the transform, e.g. top-left (10,20) and
            // size (30,40) give Rect(10,20,40,60) under the identity.
            val topLeft = viewTransform.apply(contentBlock.box.x, contentBlock.box.y)
            val bottomRight = viewTransform.apply(contentBlock.box.x + contentBlock.box.width, contentBlock.box.y + contentBlock.box.height)
            return Rect(topLeft.x.toInt(), topLeft.y.toInt(), bottomRight.x.toInt(), bottomRight.y.toInt())
        }
        return null
    }

    override fun onCleared() {
        // Setting editor to null closes it and detaches its part, which must happen before the
        // part and then the package are closed.
        editor = null
        contentPart = null
        contentPackage.takeIf { !it.isClosed }?.close()
        super.onCleared()
    }
}
