/*
 * Loads a drawable resource with the view's theme and installs it as a toolbar navigation icon or
 * an image, and when animated is true starts it if it implements Animatable.
 */
package com.evtatec.android.util

import android.graphics.drawable.Animatable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

fun Toolbar.setNavigationIcon(@DrawableRes drawableRes: Int, animated: Boolean) {
    // If the lookup yields null, nothing changes: the previous icon stays and no animation starts.
    ResourcesCompat.getDrawable(resources, drawableRes, context.theme)?.let { drawable ->
        navigationIcon = drawable
        if (animated) {
            (drawable as? Animatable)?.start()
        }
    }
}

fun ImageView.setImageDrawable(@DrawableRes drawableRes: Int, animated: Boolean) {
    ResourcesCompat.getDrawable(resources, drawableRes, context.theme)?.let { drawable ->
        setImageDrawable(drawable)
        if (animated) {
            (drawable as? Animatable)?.start()
        }
    }
}
