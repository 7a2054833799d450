/*
 * Declares the string resource id used as a title and the string tag that each implementing
 * fragment must provide.
 */
package com.evtatec.calculator.navigation

import androidx.annotation.StringRes

interface IFullScreenFragment {
    @get:StringRes
    val title: Int

    val fullScreenFragmentTag: String
}
