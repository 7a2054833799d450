package com.evtatec.calculator.dnd

/**
 * Flags for drag & drop area in [DragAndDropController]
 */
internal enum class DragAndDropArea { NONE, MEMORY, EDITOR }
