/*
 * Builds a separate Editor from a Context, with a renderer sized to the display dpi and no render
 * target. It applies the app's stylesheet and the calculator math configuration.
 */
package com.evtatec.calculator.editor

import android.content.Context
import android.graphics.Typeface
import com.evtatec.calculator.stylesheet
import com.evtatec.iink.Editor
import com.evtatec.iink.Engine
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider

internal fun createEditor(context: Context, engine: Engine, typefaces: Map<String, Typeface>): Editor {
    // Throws IllegalArgumentException if the context has no resources or display metrics.
    val metrics = requireNotNull(context.resources?.displayMetrics)
    return engine.createEditor(
        requireNotNull(
            engine.createRenderer(
                metrics.xdpi,
                metrics.ydpi,
                null
            )
        )
    ).apply {
        setFontMetricsProvider(FontMetricsProvider(metrics, typefaces))
        setTheme(stylesheet(context))
        // The configuration name is always "Calculator" here, unlike the middle-dot choice in the
        // other createEditor.
        configuration.setString("math.configuration.name", "Calculator")
    }
}
