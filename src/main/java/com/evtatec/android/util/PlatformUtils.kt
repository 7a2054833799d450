/*
 * Helpers that read the installed version name and open the store page or a URL through
 * ACTION_VIEW intents. The store helpers try the market: scheme first and fall back to the web
 * address built by getPlayStoreURL. Failures are logged under TAG.
 */
package com.evtatec.android.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.URLUtil
import androidx.annotation.StringRes

fun getVersionName(context: Context): String {
    // Falls back to "0.0.0" when versionName is null.
    return context.packageManager.getPackageInfo(context.packageName, 0)?.versionName ?: "0.0.0"
}

fun openPlayStore(context: Context) {
    val packageName = context.applicationContext.packageName
    openPlayStore(context, packageName)
}

fun openPlayStore(context: Context, packageName: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName")).apply {
            // NEW_TASK lets this start from a non-Activity context, such as the application
            // context passed by the single-argument overload.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    } catch (e: ActivityNotFoundException) {
        // The web fallback needs the same flag, and with no browser either nothing opens.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getPlayStoreURL(packageName))).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No activity opens the store", e)
        }
    }
}

fun getPlayStoreURL(packageName: String): String {
    return "https://play.google.com/store/apps/details?id=$packageName"
}

private const val TAG = "PlatformUtils"

fun Context.openURL(@StringRes urlRes: Int) {
    openURL(getString(urlRes))
}

fun Context.openURL(url: String) {
    // An invalid URL is only logged. A valid URL that no activity resolves is dropped silently.
    if (URLUtil.isValidUrl(url)) {
        val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    } else {
        Log.e(TAG, "URL is not valid")
    }
}
