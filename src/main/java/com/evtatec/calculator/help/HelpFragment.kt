/*
 * Shows the help screen: the app version plus six buttons that hand work to the host activity,
 * open web pages or start the credits and licence screens. Tutorial and symbol-list clicks go to
 * the activity through IHelpActionCallback, which is captured in onAttach and dropped in onDetach.
 * Button views are bound in onCreateView, get listeners in onStart and lose them in onStop, so
 * inflation must happen before the fragment starts. scrollToTop lets navigation code return the
 * scroll view to its top.
 */
package com.evtatec.calculator.help

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evtatec.android.util.openURL
import com.evtatec.calculator.BuildConfig
import com.evtatec.calculator.R
import com.evtatec.calculator.legal.CreditsActivity
import com.evtatec.calculator.legal.EulaActivity
import com.evtatec.calculator.navigation.NavigationFragment

class HelpFragment : Fragment(), NavigationFragment.ScrollableNavigationFragment {

    /**
     * The host activity implements this to handle tutorial and symbol-list requests; if it does
     * not, those two buttons do nothing.
     */
    interface IHelpActionCallback {
        fun onTutorialRequested()

        fun onSymbolListRequested()
    }

    /**
     * Set in onCreateView; onStart and onStop use these, so touching them before inflation throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tutorialButton: View
    private lateinit var symbolsButton: View
    private lateinit var supportButton: View
    private lateinit var websiteButton: View
    private lateinit var creditsButton: View
    private lateinit var licenseButton: View

    /**
     * Computed once on first read in onCreateView and then cached. With no context, the safe calls
     * give a null info, so the shown version is an empty string.
     */
    private val version by lazy {
        val packageManager = context?.packageManager
        val info = packageManager?.getPackageInfo(context?.packageName ?: "", 0)
        // The build part is BuildConfig.BUILD_NUMBER, not the version code, e.g. versionName "2.3"
        // gives "2.3.1082".
        if(info == null) "" else String.format("%s.%d", info.versionName, BuildConfig.BUILD_NUMBER)
    }

    companion object {
        const val TAG = "HelpFragmentTag"

        @JvmStatic
        fun newInstance(): HelpFragment = HelpFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requireNotNull fails fast with IllegalArgumentException if the layout lacks an expected
        // view.
        val rootView = requireNotNull(inflater.inflate(R.layout.help_fragment_layout, container, false))
        rootView.findViewById<TextView>(R.id.app_version)?.text = resources.getString(R.string.help_app_version, version)
        tutorialButton = requireNotNull(rootView.findViewById<View>(R.id.help_tutorial_button))
        symbolsButton = requireNotNull(rootView.findViewById<View>(R.id.help_symbols_button))
        supportButton = requireNotNull(rootView.findViewById<View>(R.id.help_support_button))
        websiteButton = requireNotNull(rootView.findViewById<View>(R.id.help_website_button))
        creditsButton = requireNotNull(rootView.findViewById<View>(R.id.help_credits_button))
        licenseButton = requireNotNull(rootView.findViewById<View>(R.id.help_license_button))
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Listeners exist only between onStart and onStop, so clicks are handled only while the
        // fragment is started.
        tutorialButton.setOnClickListener { onTutorialButtonClicked() }
        symbolsButton.setOnClickListener { onSymbolsButtonClicked() }
        supportButton.setOnClickListener { onSupportButtonClicked() }
        websiteButton.setOnClickListener { onWebsiteButtonClicked() }
        creditsButton.setOnClickListener { onCreditsButtonClicked() }
        licenseButton.setOnClickListener { onLicenseButtonClicked() }
    }

    override fun onStop() {
        tutorialButton.setOnClickListener(null)
        symbolsButton.setOnClickListener(null)
        supportButton.setOnClickListener(null)
        websiteButton.setOnClickListener(null)
        creditsButton.setOnClickListener(null)
        licenseButton.setOnClickListener(null)
        super.onStop()
    }

    private var actionCallback: IHelpActionCallback? = null

    /**
     * A host activity that does not implement the callback gets a logged warning and a null
     * actionCallback, so later requests are skipped by the safe calls.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        actionCallback = activity?.let {
            it as? IHelpActionCallback ?: run {
                Log.w("", "Owning activity should implement ${IHelpActionCallback::class.java.name}")
                null
            }
        }
    }

    /**
     * Cleared so the fragment keeps no reference to an activity it has left.
     */
    override fun onDetach() {
        actionCallback = null
        super.onDetach()
    }

    override fun scrollToTop() {
        // Does nothing when the view is not created or has no scroll view with this id.
        view?.findViewById<ScrollView>(R.id.help_scrollable)?.smoothScrollTo(0, 0)
    }

    private fun onTutorialButtonClicked() {
        actionCallback?.onTutorialRequested()
    }

    private fun onSymbolsButtonClicked() {
        actionCallback?.onSymbolListRequested()
    }

    private fun onSupportButtonClicked() {
        // When the fragment is detached, context is null and the click is ignored.
        context?.let {
            it.openURL(R.string.calculator_support_url)
        }
    }

    private fun onWebsiteButtonClicked() {
        context?.let {
            it.openURL(R.string.calculator_website_url)
        }
    }

    private fun onCreditsButtonClicked() {
        context?.let {
            CreditsActivity.start(it)
        }
    }

    private fun onLicenseButtonClicked() {
        EulaActivity.start(context!!)
    }
}
