/*
 * Shared log tag and math part type name.
 */
package com.evtatec.iink.ext

internal object EditorExt {
    const val TAG = "Editor"
    const val MATH_PART_TYPE = "Math"
}
