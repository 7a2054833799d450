package com.evtatec.iink.ext

import com.evtatec.iink.Engine
import com.evtatec.iink.ParameterSet

/**
 * Asks for JIIX exports that include strokes and glyphs. Returns null if the engine gives no
 * parameter set.
 */
fun Engine.buildDragAndDropParameterSet(): ParameterSet? {
    return createParameterSet()
        ?.apply {
            setBoolean("export.jiix.strokes", true)
            setBoolean("export.jiix.glyphs", true)
        }
}
