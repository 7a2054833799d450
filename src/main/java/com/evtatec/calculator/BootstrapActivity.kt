/*
 * Entry activity that decides where the app starts. When the application's engine is absent, it
 * shows InvalidCertificateActivity. Otherwise it shows a consent dialog on first run, then either
 * a fullscreen tutorial or MainActivity. The dialog reports through its Callback: this activity is
 * set as callback when showing it, again after recreation, and cleared in onDestroy so the
 * fragment holds no destroyed activity. Each path finishes this activity except while the dialog
 * or tutorial is pending.
 */
package com.evtatec.calculator

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evtatec.calculator.analytics.UserConsentDialogFragment
import com.evtatec.calculator.settings.Settings
import com.evtatec.calculator.tutorial.TutorialActivity
import com.evtatec.calculator.tutorial.isTutorialCompleted

private const val USER_CONSENT_FRAGMENT_TAG = "UserConsentDialogFragmentTag"
private const val TUTORIAL_REQUEST_CODE = 7894

class BootstrapActivity : AppCompatActivity(), UserConsentDialogFragment.Callback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = application as CalculatorApplication

        if (!application.mOptionalEngine.isPresent()) {
            InvalidCertificateActivity.start(this)
            finish()
        } else {
            // Only on a fresh start; after recreation the fragment manager restores the dialog, so
            // showing it again would duplicate it.
            if (savedInstanceState == null) {
                if (!Settings.isUserConsentDone(this)) {
                    UserConsentDialogFragment.newInstance().apply {
                        callback = this@BootstrapActivity

                        show(supportFragmentManager, USER_CONSENT_FRAGMENT_TAG)
                    }
                } else {
                    // Consent is already recorded, so analytics is set up and the tutorial flow
                    // continues without the dialog.
                    application.setupAnalytics()

                    resumeTutorialWorkflow()
                }
            } else {
                // reattach the callback to the restored consent dialog
                (supportFragmentManager.findFragmentByTag(USER_CONSENT_FRAGMENT_TAG)
                        as? UserConsentDialogFragment)?.let { fragment ->
                    if (fragment.isAdded) {
                        fragment.callback = this
                    }
                }
            }
        }
    }

    override fun userConsentFinished(appAnalytics: Boolean, crashReports: Boolean) {
        (application as CalculatorApplication).initialAnalyticsSetup(appAnalytics,
            crashReports)
        resumeTutorialWorkflow()
    }

    override fun userConsentDismissed() {
        // Dismissing the consent dialog ends startup without opening any further screen.
        finish()
    }

    override fun onDestroy() {
        (supportFragmentManager.findFragmentByTag(USER_CONSENT_FRAGMENT_TAG)
                as? UserConsentDialogFragment)?.callback = null

        super.onDestroy()
    }

    private fun resumeTutorialWorkflow() {
        val isFullscreenTutorial = resources.getBoolean(R.bool.tutorial_fullscreen)
        val isTutorialCompleted = isTutorialCompleted(this)
        // Example: tutorial not completed and fullscreen true leads to TutorialActivity for a
        // result. Not completed and fullscreen false starts MainActivity with true. Completed
        // always starts MainActivity with false.
        if (!isTutorialCompleted && isFullscreenTutorial) {
            TutorialActivity.startForResult(this, true, TUTORIAL_REQUEST_CODE)
        } else {
            MainActivity.start(this, !isFullscreenTutorial && !isTutorialCompleted)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, such as backing out of the tutorial, just finishes without opening
        // MainActivity.
        if (requestCode == TUTORIAL_REQUEST_CODE && resultCode == RESULT_OK) {
            MainActivity.start(this, false)
        }
        finish()
    }

}
