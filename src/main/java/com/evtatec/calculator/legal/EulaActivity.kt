/*
 * Shows the calculator's EULA. onCreate sets the title and layout, enables the Up button, and
 * fills a TextView with the EULA string through getHtml, with links made tappable. start launches
 * it with no extras, because the EULA resource is fixed.
 */
package com.evtatec.calculator.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.evtatec.calculator.navigation.NavigationChildActivity
import com.evtatec.ktx.getHtml

/**
 * Show Calculator EULA activity
 */

class EulaActivity : NavigationChildActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = resources.getString(R.string.eula_activity_name)
        setContentView(R.layout.eula_activity)

        // Show the Up button in the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The movement method and the link flag make links in the EULA text respond to taps, not
        // just display as text.
        findViewById<TextView>(R.id.eula_content).apply {
            movementMethod = LinkMovementMethod.getInstance()
            linksClickable = true
            // The whole EULA comes from the single calculator_eula string resource.
            text = resources.getHtml(R.string.calculator_eula)
        }
    }

    companion object {

        /** start an instance of EulaActivity  */
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, EulaActivity::class.java))
        }
    }
}
