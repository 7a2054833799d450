/*
 * Shows one credit on its own screen, used when the credits list has no detail pane. start packs
 * the credit's title and content resource IDs into intent extras. onCreate reads them back and
 * hands them to a CreditDetailFragment placed in credit_detail_container. Both sides use the
 * fragment's key constants, so the extra names always match.
 */
package com.evtatec.calculator.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.evtatec.calculator.navigation.NavigationChildActivity

class CreditDetailActivity : NavigationChildActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.credit_detail_activity)

        // requireNotNull throws at once if the theme gives this activity no action bar, instead of
        // skipping the Up button.
        requireNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)

        // Add details fragment programmatically
        if (savedInstanceState == null) {
            // This runs only on first creation, because after a recreation the fragment manager
            // restores the tagged fragment itself. A missing extra defaults to -1.
            val fragment = (supportFragmentManager.findFragmentByTag(CreditDetailFragment.TAG)
                    ?: CreditDetailFragment.newInstance(intent.getIntExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_TITLE, -1),
                            intent.getIntExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_DESCRIPTION, -1)))
            // A fragment found by tag is already attached, so it is not added a second time.
            if (!fragment.isAdded) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.credit_detail_container, fragment, CreditDetailFragment.TAG)
                        .commit()
            }
        }
    }

    companion object {
        /** start an instance of CreditDetailActivity  */
        @JvmStatic
        fun start(context: Context, credit: CreditData) {
            // The title and content IDs travel as plain Int extras under the same keys that
            // CreditDetailFragment reads from its arguments.
            context.startActivity(Intent(context, CreditDetailActivity::class.java)
                    .putExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_TITLE, credit.title)
                    .putExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_DESCRIPTION, credit.content))
        }
    }
}
