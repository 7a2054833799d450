package com.evtatec.calculator.dnd

/**
 * Kind of content a drag starts from, so a drop target can decide how to handle it.
 */
enum class DragSourceType {
    EMPTY,  // drag from empty editor
    NUMERIC, // drag from a numeric title in view mode
    OTHER   // drag block that is not a numeric title in view mode
}
