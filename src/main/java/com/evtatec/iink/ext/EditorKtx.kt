/*
 * Editor helpers for drag and drop and whole-content operations. selectedDraggedBlockAt hit-tests
 * a point and sorts the hit into EMPTY, NUMERIC or OTHER. For a numeric hit, findFormattedNumber
 * climbs up to the largest enclosing formatted number. The other helpers forward to EditorPriv or
 * pass a null block to export, copy and convert.
 */
package com.evtatec.iink.ext

import android.util.Log
import com.evtatec.calculator.dnd.DragSourceType
import com.evtatec.calculator.dnd.DragSourceType.EMPTY
import com.evtatec.calculator.dnd.DragSourceType.NUMERIC
import com.evtatec.calculator.dnd.DragSourceType.OTHER
import com.evtatec.iink.ContentBlock
import com.evtatec.iink.ConversionState
import com.evtatec.iink.DragAndDropSession
import com.evtatec.iink.Editor
import com.evtatec.iink.EditorPriv
import com.evtatec.iink.MimeType
import com.evtatec.iink.ParameterSet
import com.evtatec.iink.ext.jiix.JIIX

fun Editor.selectedDraggedBlockAt(x: Float, y: Float): Pair<ContentBlock?, DragSourceType> {
    // A failed hit test is logged and treated like a miss, which gives EMPTY.
    return try {
        hitBlock(x, y)
    } catch (e: Exception) {
        Log.e(EditorExt.TAG, "Error while hitting block at ($x, $y)", e)
        null
    }
        .let {

            val rootBlock = rootBlock

            var block: ContentBlock? = null
            var type: DragSourceType = EMPTY
            // Hitting the root block also counts as EMPTY. Only NUMERIC results carry a block.
            if (it != null && it.id != rootBlock?.id) {
                if (it.isNumeric() || it.isFormattedNumber(this)) {
                    type = NUMERIC
                    block = getBlockById(findFormattedNumber(this, it))
                } else {
                    type = OTHER
                }
            }
            Pair(block, type)
        }
        .also {
            it.first?.let { block ->
                val export = export_(block, MimeType.TEXT)

                // A question mark in the recognized text forbids drag and drop of the block
                if (export.contains("?")) {
                    // This return leaves selectedDraggedBlockAt itself, not just the lambda, which
                    // works because also is inline.
                    return Pair(null, OTHER)
                }
            }
        }
}

/**
 * Recursive: each parent whose JIIX export holds exactly one formatted-number expression replaces
 * the id. For example, a digit inside such a parent yields the parent's id, or a higher ancestor's
 * id if that one also qualifies.
 */
private fun findFormattedNumber(editor: Editor, hitBlock: ContentBlock): String {
    var id = hitBlock.id
    val parent = hitBlock.parent ?: return id
    try {
        val jiix = JIIX.fromString(
            editor.export_(parent, MimeType.JIIX)
        )
        val expressions = jiix?.expressions
        if ((expressions?.size ?: 0) == 1 && expressions?.first()?.isFormattedNumber == true) {
            id = findFormattedNumber(editor, parent)
        }
    } catch (e: IllegalStateException) {
        Log.e(EditorExt.TAG, "something went wrong during export", e)
    }
    return id
}

fun Editor.createDragAndDropSession(): DragAndDropSession {
    return EditorPriv.createDragAndDropSession(this)
}

fun Editor.getDragAndDropSession(): DragAndDropSession? {
    return EditorPriv.getDragAndDropSession(this)
}

fun Editor.exportAll(mimeType: MimeType, parameterSet: ParameterSet? = null): String {
    // A null export becomes an empty string.
    return export_(null, mimeType, parameterSet) ?: ""
}

fun Editor.copyAll() {
    return copy(null)
}

fun Editor.convertAll(conversionState: ConversionState) {
    return convert(null, conversionState)
}
