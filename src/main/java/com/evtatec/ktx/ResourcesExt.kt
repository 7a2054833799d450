/*
 * Parses HTML strings or string resources into Spanned text, using the legacy mode flag on API 24
 * and later.
 */
package com.evtatec.ktx

import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.text.Spanned

fun Resources.getHtml(str: String): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
    else
        Html.fromHtml(str)
}

fun Resources.getHtml(res: Int): Spanned {
    return getHtml(getString(res))
}
