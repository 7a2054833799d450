/*
 * Builds a stylesheet string from theme colours: the ink colour for math text, a second colour for
 * solved glyphs, and a fixed selection alpha for the selected variants. Each colour is written as
 * rgba with its alpha turned into a 0 to 1 fraction with two decimals.
 */
package com.evtatec.calculator

import android.content.Context
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import java.util.Locale

private const val SELECTED_ALPHA = 153

/**
 * Locale.US keeps the decimal separator a dot whatever the device locale; for example
 * 0.6f.format(2) gives "0.60".
 */
internal fun Float.format(digits: Int) = String.format(Locale.US, "%.${digits}f", this)

/**
 * Example: SELECTED_ALPHA 153 / 255 = 0.6, written as "0.60".
 */
private fun toPercentage(value255: Int) = (value255 / 255f).format(2)

@Suppress("VisibleForTests")
fun stylesheet(context: Context, coloredTransient: Boolean = true): String {
    val resources = context.resources
    val theme = context.theme
    val inkColor = ResourcesCompat.getColor(resources, R.color.inkColor, theme)
    // With coloredTransient false, solved glyphs take the ink colour and look like normal ink.
    val solvedColor = if (coloredTransient) {
        ResourcesCompat.getColor(resources, R.color.transientColor, theme)
    } else {
        inkColor
    }

    return """
    .math {
        font-family: MyScript-MathSymbols;
        color: rgba(${Color.red(inkColor)}, ${Color.green(inkColor)}, ${Color.blue(inkColor)}, ${toPercentage(Color.alpha(inkColor))});
    }

    .math-selection {
        color: rgba(${Color.red(inkColor)}, ${Color.green(inkColor)}, ${Color.blue(inkColor)}, ${toPercentage(SELECTED_ALPHA)});
    }

    glyph.math-solved {
        color: rgba(${Color.red(solvedColor)}, ${Color.green(solvedColor)}, ${Color.blue(solvedColor)}, ${toPercentage(Color.alpha(solvedColor))});
    }

    glyph.math-solved-selection {
        color: rgba(${Color.red(solvedColor)}, ${Color.green(solvedColor)}, ${Color.blue(solvedColor)}, ${toPercentage(SELECTED_ALPHA)});
    }

    glyph.math-variable {
        font-style: italic;
    }
    """.trimIndent()
}
