/*
 * Hosts the tutorial screen as a single TutorialFragment in the content area. The companion's
 * start helpers put an already-completed flag, the inverse of firstLaunch, into the intent.
 * onCreate reads the flag back, preferring saved state, and uses it to show the Up button and to
 * tell the fragment whether this is a first run. The flag is written back on save so that
 * recreation keeps it.
 */
package com.evtatec.calculator.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.evtatec.calculator.navigation.NavigationChildActivity

class TutorialActivity : NavigationChildActivity() {

    private var alreadyCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes priority after recreation. A bare intent defaults to true, which shows
        // Up and passes false to newInstance.
        alreadyCompleted = savedInstanceState?.getBoolean(TUTORIAL_ALREADY_COMPLETED_KEY)
                ?: intent.getBooleanExtra(TUTORIAL_ALREADY_COMPLETED_KEY, true)

        supportActionBar!!.setDisplayHomeAsUpEnabled(alreadyCompleted)
        // Callers using startForResult get RESULT_CANCELED unless another result is set before the
        // activity finishes.
        setResult(Activity.RESULT_CANCELED)

        // Reuses the fragment the FragmentManager restored after recreation instead of stacking a
        // second one.
        val tutorialFragment = supportFragmentManager.findFragmentByTag(TutorialFragment.TAG)
                ?: TutorialFragment.newInstance(!alreadyCompleted)

        // Only a newly created fragment needs adding, because a restored one is already attached.
        if (!tutorialFragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, tutorialFragment, TutorialFragment.TAG)
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(TUTORIAL_ALREADY_COMPLETED_KEY, alreadyCompleted)
    }

    companion object {

        private const val TUTORIAL_ALREADY_COMPLETED_KEY = "TutorialAlreadyCompleted"

        @JvmStatic
        @JvmOverloads
        fun start(context: Context, firstLaunch: Boolean = false) {
            val intent = Intent(context, TutorialActivity::class.java).apply {
                setupIntent(this, firstLaunch)
            }
            context.startActivity(intent)
        }

        @JvmStatic
        fun startForResult(activity: Activity, firstLaunch: Boolean, requestCode: Int) {
            val intent = Intent(activity, TutorialActivity::class.java).apply {
                setupIntent(this, firstLaunch)
            }
            activity.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        fun setupIntent(intent: Intent, firstLaunch: Boolean) {
            // Stores the inverse of firstLaunch: a value of true writes false, which marks the
            // tutorial as not yet completed.
            intent.putExtra(TUTORIAL_ALREADY_COMPLETED_KEY, !firstLaunch)
        }
    }
}
