/*
 * Hosts SymbolListFragment as the whole content view of a NavigationChildActivity, and start()
 * launches it from any Context.
 */
package com.evtatec.calculator.symbols

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evtatec.calculator.navigation.NavigationChildActivity

class SymbolListActivity : NavigationChildActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Looking up the fragment by tag reuses the one the system restores after recreation, so a
        // second copy is not created.
        var fragment: Fragment? = supportFragmentManager.findFragmentByTag(SymbolListFragment.TAG)
        if (fragment == null) {
            fragment = SymbolListFragment.newInstance()
        }
        // A restored fragment is already added, so the transaction runs only on first creation.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, SymbolListFragment.TAG)
                .commit()
        }
    }

    companion object {
        @JvmStatic
        fun start(context : Context) {
            val intent = Intent(context, SymbolListActivity::class.java)
            context.startActivity(intent)
        }
    }
}
