package com.evtatec.calculator.dnd

import android.os.Build
import android.view.View

// Drag flags only exist from Android N, no flags on older versions
internal val CALCULATOR_DRAG_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    // Opaque shadow, drag can leave the app, and receivers may read URIs granted by the drag data.
    View.DRAG_FLAG_OPAQUE or View.DRAG_FLAG_GLOBAL or View.DRAG_FLAG_GLOBAL_URI_READ
} else {
    0
}
