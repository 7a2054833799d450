/*
 * Holds one tutorial page's video and its title and body string resources.
 */
package com.evtatec.calculator.tutorial

import androidx.annotation.StringRes

data class TutorialData(
    val video: Int,
    @StringRes val titleStringRes: Int,
    @StringRes val bodyStringRes: Int,
)
