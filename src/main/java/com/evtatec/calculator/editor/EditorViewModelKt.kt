/*
 * Builds the editor used by EditorViewModel, with a renderer for the given dpi and render target.
 * It sets the font metrics provider, the math conversion and middle-dot options, and what JIIX
 * exports include. The theme is applied last.
 */
@file:JvmName("EditorViewModelKt")

package com.evtatec.calculator.editor

import com.evtatec.iink.Editor
import com.evtatec.iink.Engine
import com.evtatec.iink.IRenderTarget
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider

private const val CALCULATOR_ENABLE_FIT_TO = true
private const val CALCULATOR_ENABLE_SUB_BLOCKS = true
private const val CALCULATOR_ENABLE_JIIX_WITH_STROKES = false
private const val CALCULATOR_ENABLE_JIIX_WITH_GLYPHS = true
private const val CALCULATOR_ENABLE_JIIX_WITH_BOUNDING_BOXES = true

/**
 * Throws IllegalArgumentException if the engine returns no editor; each configuration setting is
 * skipped when the editor has no configuration.
 */
internal fun createEditor(engine: Engine, isMiddleDotEnabled: Boolean, xdpi: Float, ydpi: Float, fontMetricsProvider: FontMetricsProvider, rendererTarget: IRenderTarget?, theme: String): Editor {

    return requireNotNull(
            engine.createEditor(engine.createRenderer(xdpi, ydpi, rendererTarget))
    ).apply {
        setFontMetricsProvider(fontMetricsProvider)

        configuration?.apply {
            // Matching input size keeps converted math near the handwritten size; fit-to and
            // sub-blocks are switched on by the constants above.
            setBoolean("math.convert.match-input-size", true)

            setBoolean("math.enable-sub-blocks", CALCULATOR_ENABLE_SUB_BLOCKS)

            setBoolean("math.convert.enable-fit-to", CALCULATOR_ENABLE_FIT_TO)

            setString(
                    "math.configuration.name",
                    if (isMiddleDotEnabled) "Calculator" else "Calculator-no-middle-dot"
            )

            // Parameters for JIIX export
            setBoolean("export.jiix.strokes", CALCULATOR_ENABLE_JIIX_WITH_STROKES)
            setBoolean("export.jiix.glyphs", CALCULATOR_ENABLE_JIIX_WITH_GLYPHS)
            // Glyphs and bounding boxes are included in exports but strokes are not. The drag
            // controller reads those bounding boxes.
            setBoolean("export.jiix.bounding-box", CALCULATOR_ENABLE_JIIX_WITH_BOUNDING_BOXES)
        }

        setTheme(theme)
    }
}
