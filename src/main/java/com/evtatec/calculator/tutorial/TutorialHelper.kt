/*
 * Keeps a single tutorial-completed flag in a private shared preferences file. The setters write
 * it asynchronously with apply. With a null context nothing is read or written, the setters return
 * null and the query returns false.
 */
package com.evtatec.calculator.tutorial

import android.content.Context

private const val TUTORIAL_SHARED_PREF_NAME = "TutorialHelperSharedPrefs"
const val TUTORIAL_ALREADY_COMPLETED = "TutorialAlreadyCompleted"

fun setTutorialCompleted(context: Context?): Unit? =
    context?.getSharedPreferences(TUTORIAL_SHARED_PREF_NAME, Context.MODE_PRIVATE)
        ?.edit()
        ?.putBoolean(TUTORIAL_ALREADY_COMPLETED, true)
        ?.apply()

fun isTutorialCompleted(context: Context?): Boolean {
    return context?.getSharedPreferences(TUTORIAL_SHARED_PREF_NAME, Context.MODE_PRIVATE)
        ?.getBoolean(TUTORIAL_ALREADY_COMPLETED, false)
        ?: false
}

fun resetTutorialState(context: Context?): Unit? =
    context?.getSharedPreferences(TUTORIAL_SHARED_PREF_NAME, Context.MODE_PRIVATE)
        ?.edit()
        ?.putBoolean(TUTORIAL_ALREADY_COMPLETED, false)
        ?.apply()
