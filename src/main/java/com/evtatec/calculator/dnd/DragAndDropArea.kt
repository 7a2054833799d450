package com.evtatec.calculator.dnd

/**
 * Flags for drag & drop area in [DragAndDropController]
 */
enum class DragAndDropArea { NONE, MEMORY, EDITOR }
