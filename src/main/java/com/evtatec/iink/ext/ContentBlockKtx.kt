/*
 * Extension checks that classify recognized content blocks by their type string and child shape.
 * They find plain numbers, formatted numbers from the editor's JIIX export, two-number fractions,
 * and numbers with a single "+" or "-" sign. The child variants test the block's parent, so a
 * block with no parent is never a child.
 */
package com.evtatec.iink.ext

import com.evtatec.iink.ContentBlock
import com.evtatec.iink.Editor
import com.evtatec.iink.MimeType
import com.evtatec.iink.ext.jiix.JIIX

fun ContentBlock.isFormattedNumber(editor: Editor): Boolean {
    val jiix = JIIX.fromString(editor.export_(this, MimeType.JIIX))
    // Elvis binds tighter than ||, so this reads as (top flag ?: false) || (first expression flag
    // ?: false). A null export parse gives false.
    return jiix?.isFormattedNumber ?: false ||
            jiix?.expressions?.firstOrNull()?.isFormattedNumber ?: false
}

fun ContentBlock.isNumeric(): Boolean {
    return type == "number"
}

/**
 * True only for a "fraction" with exactly two leaf children, both "number". Here first is the
 * numerator and last the denominator.
 */
fun ContentBlock.isFractionParent(): Boolean {
    if (type != "fraction") return false
    if (children.size != 2) return false
    val numerator = children.first()
    if (numerator.children.isNotEmpty()) return false
    if (!numerator.isNumeric()) return false
    val denominator = children.last()
    if (denominator.children.isNotEmpty()) return false
    if (!denominator.isNumeric()) return false

    return true
}

fun ContentBlock.isFractionChild(): Boolean {
    return parent?.isFractionParent() ?: false
}

fun ContentBlock.isSignedNumberParent(): Boolean {
    // A sign counts only when it wraps exactly one "number" child. Any other type returns false.
    if (type == "+" || type == "-") {
        if (children.size != 1) return false
        return children.first().isNumeric()
    }
    return false
}

fun ContentBlock.isSignedNumberChild(): Boolean {
    return parent?.isSignedNumberParent() ?: false
}
