/*
 * Holds the editor margins, in millimetres, for the math configuration.
 */
package com.evtatec.calculator.editor

internal data class EditorMargins(
        val leftMarginMM: Float,
        val topMarginMM: Float,
        val rightMarginMM: Float,
        val bottomMarginMM: Float
)
