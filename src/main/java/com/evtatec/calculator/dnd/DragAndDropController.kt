/*
 * Lets a math expression be dragged between the handwriting editor and a memory panel, using
 * Android's system drag and drop and the editor's own DragAndDropSession. A drag starts either
 * from a MemoryItem or from a block hit at a point in the editor. Either way, a session is created
 * and the item is stored as memory's draggedData, and the drag image comes back later through
 * onMemoryImageAvailable. Two drag listeners then follow the pointer and share state held in the
 * controller: canDrop, dropArea, feedback and currentX. The editor listener decides at
 * ACTION_DRAG_ENDED whether to drop or cancel the session, then clears the session and reports the
 * result to Callback.
 */
package com.evtatec.calculator.dnd

import android.content.ClipDescription
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import android.util.Log
import android.view.DragEvent
import android.view.View
import androidx.core.view.ViewCompat
import com.evtatec.calculator.R
import com.evtatec.calculator.memory.Memory
import com.evtatec.calculator.memory.MemoryItem
import com.evtatec.calculator.util.IClock
import com.evtatec.calculator.util.ImageStorage
import com.evtatec.iink.DragAndDropSession
import com.evtatec.iink.Editor
import com.evtatec.iink.Engine
import com.evtatec.iink.MimeType
import com.evtatec.iink.ParameterSet
import com.evtatec.iink.ext.buildDragAndDropParameterSet
import com.evtatec.iink.ext.createDragAndDropSession
import com.evtatec.iink.ext.getDragAndDropSession
import com.evtatec.iink.ext.selectedDraggedBlockAt
import com.evtatec.iink.ext.jiix.JIIX
import com.evtatec.iink.graphics.Point
import com.evtatec.iink.graphics.Rectangle
import com.evtatec.util.Optional2
import java.io.IOException
import kotlin.math.abs

// Drag flags only exist from Android N, no flags on older versions
internal val CALCULATOR_DRAG_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    // DRAG_FLAG_GLOBAL lets the drag cross window boundaries, and DRAG_FLAG_GLOBAL_URI_READ grants
    // read access to content URIs in the clip to the receiver.
    View.DRAG_FLAG_OPAQUE or View.DRAG_FLAG_GLOBAL or View.DRAG_FLAG_GLOBAL_URI_READ
} else {
    0
}

/**
 * The optional constructor parameters double as mutable state shared by the two inner listeners.
 * dropArea is reset to NONE when a drag starts and set by whichever listener accepts the drop.
 * canDrop is refreshed on every editor location event. currentX holds the last pointer x from
 * either view.
 */
class DragAndDropController(
        private val shadowBuilder: MathSymbolShadowBuilder,
        private val dragItemId: String,
        private val clock: IClock,
        private val listener: Callback,
        private val imageStorage: ImageStorage,
        private val parameterSet: ParameterSet?,
        private var dragAndDropSession: DragAndDropSession? = null,
        private var canDrop: Boolean = false,
        private var dropArea: DragAndDropArea? = null,
        var editor: Editor? = null,
        var memory: Memory? = null,
        private var currentX: Float = 0f,
        private var feedback: MathSymbolShadowBuilder.Feedback = MathSymbolShadowBuilder.Feedback.NONE,
        private val olderAndroidVersion: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.N,
        private val stylesheet: String = ""
) {

    /**
     * Receives onDragAndDropStarted when the memory view accepts a new drag, and
     * onDragAndDropEnded with the final area and an x corrected by the editor's screen offset.
     */
    interface Callback {
        fun onDragAndDropEnded(dropArea: DragAndDropArea?, x: Float)
        fun onDragAndDropStarted()
    }

    /**
     * Each assignment detaches the old view's listener and installs a fresh EditorDragListener, so
     * per-drag listener state starts from zero on the new view.
     */
    var editorView: View? = null
        set(view) {
            field?.setOnDragListener(null)
            field = view
            field?.setOnDragListener(EditorDragListener())
        }

    /**
     * bringToFront keeps the memory view above siblings so it can receive drag events over
     * overlapping views.
     */
    var memoryView: View? = null
        set(view) {
            field?.setOnDragListener(null)
            field = view
            field?.apply {
                bringToFront()
                setOnDragListener(MemoryDragListener())
            }
        }

    /**
     * If the engine is absent, parameterSet is null and JIIX export runs without extra parameters;
     * the clip item id comes from a string resource.
     */
    constructor(
            context: Context,
            clock: IClock,
            listener: Callback,
            engine: Optional2<Engine>,
            imageStorage: ImageStorage,
            stylesheet: String
    ) : this(
            MathSymbolShadowBuilder(context),
            context.getString(R.string.uri_type_clipboard_name),
            clock,
            listener,
            imageStorage,
            engine.get()?.buildDragAndDropParameterSet(),
            stylesheet = stylesheet
    )

    /**
     * A drag counts as active exactly while a session object is held; cancelDragAndDrop and
     * ACTION_DRAG_ENDED reset it to null.
     */
    val isDragging: Boolean get() = (dragAndDropSession != null)

    /**
     * These throw IllegalArgumentException when the editor or a view has not been assigned, so the
     * drag entry points require the editor, editor view and memory view to be set first.
     */
    private val checkedEditor: Editor get() = requireNotNull(editor)
    private val checkedEditorView: View get() = requireNotNull(editorView)
    private val checkedMemoryView: View get() = requireNotNull(memoryView)

    /**
     * Nothing system-level starts here; the system drag and session start happen only in
     * onMemoryImageAvailable when the image arrives with decodeOnly true.
     */
    fun startDragAndDrop(memoryItem: MemoryItem) {
        dragAndDropSession = createDragAndDropSession()
        dragAndDropSession?.apply {
            memory?.draggedData = memoryItem
            imageStorage.requestMemoryImage(memoryItem.timestamp) { bitmap, decodeOnly -> onMemoryImageAvailable(bitmap, decodeOnly) }
        }
    }

    /**
     * Returns the source type computed for the touched block even when no drag is started, so the
     * caller can tell empty, numeric and other blocks apart.
     */
    fun startDragAndDrop(x: Float, y: Float): DragSourceType {
        // While a session is already active, this always reports NUMERIC without touching the
        // editor.
        if (dragAndDropSession != null) {
            return DragSourceType.NUMERIC
        }

        val (result, sourceType) = checkedEditor.selectedDraggedBlockAt(x, y)
        if (result == null) {
            return sourceType
        }
        try {
            val jiix = checkedEditor.export_(result, MimeType.JIIX, parameterSet)
            val root = JIIX.fromString(jiix)
            // Only fully converted content is draggable; unconverted ink returns early with no
            // session created.
            if (root == null || !root.isConverted) {
                return sourceType
            }
            val timestamp = clock.time
            val boundingBox = root.expressions.iterator().next().boundingBox
            val viewTransform = checkedEditor.renderer.viewTransform
            // The view transform maps the first expression's model-space bounding box into view
            // pixels.
            var p = viewTransform.apply(boundingBox.x, boundingBox.y)

            // The offset is the touch point relative to the block's top-left, e.g. a touch at
            // (150,80) on a block at (100,60) gives (50,20), so the shadow keeps its grab point.
            val offset = Point(x - p.x, y - p.y)

            // The width and height are passed through the same transform to size the shadow
            // rectangle, which starts at the grab offset.
            p = viewTransform.apply(boundingBox.width, boundingBox.height)
            shadowBuilder.setShadowMetrics(RectF(offset.x, offset.y, offset.x + p.x, offset.y + p.y))

            val shadowMetrics = shadowBuilder.getShadowMetrics(MathSymbolShadowBuilder.Size.DRAG)

            val latex = checkedEditor.export_(result, MimeType.LATEX)
            val text = checkedEditor.export_(result, MimeType.TEXT)
            val memoryItem = MemoryItem(text, latex, jiix, timestamp)
            memory?.draggedData = memoryItem

            // On older versions the system drag starts only once the image is ready, from
            // onMemoryImageAvailable, because there it can be launched from the editor view.
            if (!olderAndroidVersion) {
                ViewCompat.startDragAndDrop(checkedMemoryView,
                                            memoryItem.toClipData(dragItemId, false),
                                            shadowBuilder,
                                            DragAndDropArea.EDITOR,
                                            CALCULATOR_DRAG_FLAGS)
            }

            // The item size uses the shadow's right and bottom edges, so it covers the grab offset
            // plus the block size.
            dragAndDropSession = createDragAndDropSession()?.apply {
                setDragItemSize(Rectangle(0f,
                                          0f,
                                          shadowMetrics.right,
                                          shadowMetrics.bottom))
            }
            imageStorage.requestMemoryImage(checkedEditor,
                                            result,
                                            stylesheet,
                                            timestamp) { bitmap, decodeOnly ->
                onMemoryImageAvailable(bitmap, decodeOnly)
            }
        } catch (e: IOException) {
            // On an export or state error, the exception is logged and the method still falls
            // through to start any session already created.
            Log.e(TAG, "Error while handling selection", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Error while handling selection", e)
        }

        // Posting defers start until after the current event has been handled; if no session was
        // created, the safe call makes this do nothing.
        checkedEditorView.post { dragAndDropSession?.start(x, y) }
        return sourceType
    }

    /**
     * Cancels both the system drag on the memory view and the editor session, then drops the
     * reference so isDragging becomes false.
     */
    fun cancelDragAndDrop() {
        ViewCompat.cancelDragAndDrop(checkedMemoryView)
        dragAndDropSession?.apply {
            cancel()
            close()
        }
        dragAndDropSession = null
    }

    /**
     * Does nothing when the session has already ended, for example if the image arrives after
     * cancelDragAndDrop.
     */
    private fun onMemoryImageAvailable(bitmap: Bitmap, decodeOnly: Boolean) {
        dragAndDropSession?.apply {
            // The shadow gets its own mutable copy of the bitmap, so the storage's bitmap is not
            // drawn on or altered.
            shadowBuilder.setDragShadowBitmap(bitmap.copy(bitmap.config, true))
            // decodeOnly marks a drag from memory: the shadow is centred on the pointer, e.g. a
            // 100x40 bitmap gives RectF(50,20,150,60), and the system drag starts from the editor
            // view tagged MEMORY.
            if (decodeOnly) {
                val w = bitmap.width.toFloat()
                val xOffset = w / 2f
                val h = bitmap.height.toFloat()
                val yOffset = h / 2f
                shadowBuilder.setShadowMetrics(RectF(xOffset, yOffset, xOffset + w, yOffset + h))
                setDragItemSize(Rectangle(0f, 0f, w, h))

                ViewCompat.startDragAndDrop(checkedEditorView,
                                            memory?.draggedData?.toClipData(dragItemId,
                                                                            false),
                                            shadowBuilder,
                                            DragAndDropArea.MEMORY,
                                            CALCULATOR_DRAG_FLAGS)
                start(0f, 0f)
                shadowBuilder.updateDragShadow(editorView, MathSymbolShadowBuilder.Size.DRAG, feedback)
            } else if (olderAndroidVersion) {
                ViewCompat.startDragAndDrop(checkedEditorView,
                                            memory?.draggedData?.toClipData(dragItemId,
                                                                            false),
                                            shadowBuilder,
                                            DragAndDropArea.EDITOR,
                                            CALCULATOR_DRAG_FLAGS)
            }
        }
    }

    /**
     * Any session the editor still holds is cancelled and closed first, so at most one session
     * exists per editor.
     */
    private fun createDragAndDropSession(): DragAndDropSession? {
        checkedEditor.getDragAndDropSession()?.apply {
            cancel()
            close()
        }
        return checkedEditor.createDragAndDropSession()
    }

    /**
     * Accepts only drags started by this controller, which are recognised by a DragAndDropArea
     * local state. From Android N the clip must also carry text/plain.
     */
    private fun supportsDrag(event: DragEvent): Boolean {
        val correctState = event.localState is DragAndDropArea
        return correctState && (olderAndroidVersion || event.clipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ?: false)
    }

    /**
     * Tracks one drag over the editor view. It decides when to show negative feedback, moves the
     * session with the pointer and performs the JIIX import on drop.
     */
    private inner class EditorDragListener : View.OnDragListener {

        /**
         * Once set, this stays true until ACTION_DRAG_ENDED, so feedback is shown after the
         * pointer first reaches the root block or empty space.
         */
        internal var shouldDisplayFeedback = false
        internal var dragStarted = false
        private var xStart = 0f
        private var yStart = 0f
        /**
         * Screen position of the editor view on pre-N devices, subtracted from or added to event
         * coordinates; it stays zero on newer versions.
         */
        private var xOffset = 0
        private var yOffset = 0
        private var xDropped = 0f
        private var yDropped = 0f

        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    // Clearing dropArea here and in the memory listener means a drop that neither
                    // listener accepts ends as NONE and the session is cancelled.
                    dropArea = DragAndDropArea.NONE
                    if (!supportsDrag(event)) {
                        return false
                    }

                    // On older versions the editor view's screen position is used as drag offset
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        val location = IntArray(2)
                        checkedEditorView.getLocationOnScreen(location)
                        xOffset = location[0]
                        yOffset = location[1]
                    } else {
                        xOffset = 0
                        yOffset = 0
                    }

                    // The start point is recorded so the shadow stays in LIFT size until the
                    // pointer moves past the distance threshold.
                    dragStarted = false
                    xStart = event.x
                    yStart = event.y
                    feedback = MathSymbolShadowBuilder.Feedback.NONE

                    shadowBuilder.updateDragShadow(v, MathSymbolShadowBuilder.Size.LIFT, feedback)
                }

                DragEvent.ACTION_DRAG_LOCATION -> {
                    val x = event.x
                    currentX = x
                    val y = event.y

                    if (!shouldDisplayFeedback) {
                        // If hitBlock throws a runtime error, the point is treated as empty space,
                        // which turns feedback on.
                        val block = try {
                            checkedEditor.hitBlock(x, y)
                        } catch (e: RuntimeException) {
                            null
                        }
                        if (block != null) {
                            if (block.id == checkedEditor.rootBlock?.id) {
                                shouldDisplayFeedback = true
                            }
                        } else {
                            shouldDisplayFeedback = true
                        }
                    }

                    // Without a session the drop is refused, and the shadow shows NEGATIVE
                    // feedback unless the next rule clears it.
                    canDrop = dragAndDropSession?.canDrop(x, y) ?: false
                    feedback = if (canDrop) MathSymbolShadowBuilder.Feedback.NONE else MathSymbolShadowBuilder.Feedback.NEGATIVE
                    // A drag that began in the editor shows no negative feedback while it is still
                    // over a non-root block.
                    if (event.localState == DragAndDropArea.EDITOR && !shouldDisplayFeedback) {
                        feedback = MathSymbolShadowBuilder.Feedback.NONE
                    }
                    val distanceTreshold = 20
                    // For example, a start of (100,100) and an event at (115,125) give a y
                    // difference of 25, which is over 20, so the shadow switches to DRAG size for
                    // the rest of the drag.
                    if (abs(xStart - event.x) > distanceTreshold || abs(yStart - event.y) > distanceTreshold) {
                        dragStarted = true
                    }
                    val size = if (dragStarted) MathSymbolShadowBuilder.Size.DRAG else MathSymbolShadowBuilder.Size.LIFT
                    shadowBuilder.updateDragShadow(v, size, feedback)
                    val shadowMetrics = shadowBuilder.getShadowMetrics(size)
                    // The session is moved to the shadow's top-left corner rather than the finger,
                    // using the metrics of the size just applied.
                    dragAndDropSession?.update(x - shadowMetrics.left - xOffset, y - shadowMetrics.top - yOffset)
                }

                DragEvent.ACTION_DROP -> {
                    // If canDrop was false at the last location event, the drop is ignored and
                    // dropArea stays NONE.
                    if (canDrop) {
                        val jiix = memory?.draggedData?.jiix
                        val draggedItem = JIIX.fromString(jiix)

                        draggedItem?.let { draggedJIIX ->
                            val rootBlock = checkedEditor.rootBlock
                            val rootJIIX = JIIX.fromString(checkedEditor.export_(rootBlock, MimeType.JIIX))
                            val scale = rootJIIX?.scale ?: draggedJIIX.scale
                            // The dragged content is rescaled to the editor's scale, e.g. an
                            // editor scale of 2 and an item scale of 1 give 2. With no root JIIX
                            // the ratio is 1.
                            val targetScale = scale / draggedJIIX.scale

                            val viewTransform = checkedEditor.renderer.viewTransform
                            // Inverting the transform lets origin and target convert view points
                            // into model coordinates, so translate moves the item by the offset
                            // between the view origin and the drop point.
                            viewTransform.invert()
                            val origin = viewTransform.apply(xOffset.toFloat(), yOffset.toFloat())
                            // The drop point is kept in fields because ACTION_DRAG_ENDED later
                            // passes it to session.drop.
                            xDropped = xOffset + event.x
                            yDropped = yOffset + event.y
                            val target = viewTransform.apply(xDropped, yDropped)

                            draggedJIIX.resize(targetScale)
                            draggedJIIX.translate(origin, target)
                            checkedEditor.import_(MimeType.JIIX, draggedJIIX.toString(), checkedEditor.rootBlock)
                            dropArea = DragAndDropArea.EDITOR
                        }
                    }
                }

                DragEvent.ACTION_DRAG_ENDED -> {
                    // Reset for the next drag, because this listener instance is reused for every
                    // drag on the same view.
                    shouldDisplayFeedback = false
                    shadowBuilder.resetDragShadow()

                    // dropArea is EDITOR only if this listener imported the item. MEMORY or NONE
                    // cancel the editor session instead.
                    if (dropArea == DragAndDropArea.EDITOR) {
                        dragAndDropSession?.drop(xDropped, yDropped)
                    } else {
                        dragAndDropSession?.cancel()
                    }

                    dragAndDropSession?.close()
                    dragAndDropSession = null

                    // The session and dragged data are cleared before the callback's caller sees
                    // the next drag, and the reported x is corrected by the pre-N screen offset.
                    listener.onDragAndDropEnded(dropArea, currentX - xOffset)
                    memory?.draggedData = null
                }

                else -> {
                }
            }
            return true
        }
    }

    /**
     * Handles the memory panel as a drop target. It accepts only items dragged from the editor and
     * reports the drag start to Callback.
     */
    private inner class MemoryDragListener : View.OnDragListener {

        private var isInDropZone = false
        /**
         * Set after the pointer first leaves the panel, so a drag that began in memory shows no
         * feedback until it comes back in.
         */
        private var wasOut = false

        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    dropArea = DragAndDropArea.NONE
                    if (!supportsDrag(event)) {
                        return false
                    }
                    listener.onDragAndDropStarted()
                    // A drag from memory starts over the panel, so the shadow is switched to DRAG
                    // size with neutral feedback at once.
                    if (event.localState == DragAndDropArea.MEMORY) {
                        feedback = MathSymbolShadowBuilder.Feedback.NONE
                        shadowBuilder.updateDragShadow(v, MathSymbolShadowBuilder.Size.DRAG, feedback)
                    }
                }

                DragEvent.ACTION_DRAG_ENTERED -> {
                    isInDropZone = true
                    val memoryCanDrop = memory?.canDrop() ?: false
                    // Memory decides whether it will accept the item, for example if it has room,
                    // and the shadow shows POSITIVE or NEGATIVE to match.
                    feedback = if (memoryCanDrop) MathSymbolShadowBuilder.Feedback.POSITIVE else MathSymbolShadowBuilder.Feedback.NEGATIVE
                    if (event.localState == DragAndDropArea.MEMORY && !wasOut) {
                        feedback = MathSymbolShadowBuilder.Feedback.NONE
                    }
                    shadowBuilder.updateDragShadow(v, MathSymbolShadowBuilder.Size.DRAG, feedback)
                }

                DragEvent.ACTION_DRAG_EXITED -> {
                    isInDropZone = false
                    wasOut = true
                }

                DragEvent.ACTION_DRAG_LOCATION -> {
                    currentX = event.x
                }

                // Returning false rejects drops from memory onto itself and drops outside the
                // panel; a true result records MEMORY, which makes the editor listener cancel its
                // session.
                DragEvent.ACTION_DROP -> return if (event.localState == DragAndDropArea.EDITOR && isInDropZone) {
                    dropArea = DragAndDropArea.MEMORY
                    true
                } else {
                    false
                }

                DragEvent.ACTION_DRAG_ENDED -> {
                    // isInDropZone is not reset here; ACTION_DRAG_EXITED clears it.
                    wasOut = false
                    shadowBuilder.resetDragShadow()
                }
            }

            return true
        }
    }

    companion object {
        private const val TAG = "DragAndDropController"
    }
}
