/*
 * Base activity that applies the same fade transition when a screen starts and when it is left by
 * up or back navigation.
 */
package com.evtatec.calculator.navigation

import androidx.appcompat.app.AppCompatActivity

open class NavigationChildActivity : AppCompatActivity() {

    /**
     * Up navigation finishes this activity instead of starting a parent activity, and returning
     * true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        overrideTransition()
        return true
    }

    override fun onStart() {
        super.onStart()
        overrideTransition()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overrideTransition()
    }

    private fun overrideTransition() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
