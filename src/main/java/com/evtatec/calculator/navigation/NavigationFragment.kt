/*
 * Hosts a navigation screen whose toolbar and bottom navigation bar swap help, history and
 * settings child fragments into one container, and which can cover that area with a separate
 * full-screen child fragment in a second container. The selected menu item id and the full-screen
 * fragment's tag are written to the instance state bundle, read back in onCreateView, and used by
 * onStart to show either the selected child or the full-screen layout. In the default layout the
 * toolbar's navigation icon closes the screen. In full-screen mode the icon returns to the default
 * layout. showBottomNavigation and hideBottomNavigation slide the bar in and out by changing its
 * constraints under an animated transition.
 */
package com.evtatec.calculator.navigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.NO_ID
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evtatec.android.util.setNavigationIcon
import com.evtatec.calculator.R
import com.evtatec.calculator.help.HelpFragment
import com.evtatec.calculator.history.HistoryFragment
import com.evtatec.calculator.settings.SettingsFragment

/**
 * Bundle keys for the full-screen fragment tag and the selected menu item id, written in
 * onSaveInstanceState and read in onCreateView.
 */
private const val FULLSCREEN_FRAGMENT_DISPLAYED_TAG = "IsFullScreenFragmentDisplayed"
private const val NAVIGATION_FRAGMENT_ID_KEY = "NAVIGATION_FRAGMENT_ID_KEY"

class NavigationFragment : Fragment() {
    interface ScrollableNavigationFragment {
        fun scrollToTop()
    }

    fun interface INavigationListener {
        fun onNavigationCloseRequest()
    }

    private lateinit var bottomNav: BottomNavigationView
    private lateinit var toolbar: Toolbar
    /**
     * Stays NO_ID until onCreateView sets it to the saved id or, on first creation, the history
     * item.
     */
    private var currentNavigationFragmentId = NO_ID

    /**
     * When null, onNavigationClicked finishes the host activity instead of calling it. onDetach
     * clears it.
     */
    var navigationListener: INavigationListener? = null

    /**
     * Null while the default layout is shown; a non-null tag makes onStart restore full-screen
     * mode.
     */
    private var fullscreenFragmentTag: String? = null

    /**
     * Transition listeners read this when they fire rather than capturing a value. If a show and a
     * hide overlap, the bar ends with the visibility of the later request.
     */
    @JvmField
    var lastRequestedBottomNavVisibility = VISIBLE

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = requireNotNull(inflater.inflate(R.layout.navigation_menu_layout, container, false))
        bottomNav = requireNotNull(view.findViewById(R.id.nav_bottom_menu))
        toolbar = requireNotNull(view.findViewById<Toolbar>(R.id.navigation_toolbar)).apply {
            setTitle(R.string.app_name)
            setNavigationIcon(R.drawable.ic_close)
        }
        // getInt supplies the default for a bundle without the key, and the elvis covers the null
        // bundle of a first creation.
        currentNavigationFragmentId = savedInstanceState?.getInt(
            NAVIGATION_FRAGMENT_ID_KEY, R.id.nav_menu_history_item
        ) ?: R.id.nav_menu_history_item
        fullscreenFragmentTag = savedInstanceState?.getString(FULLSCREEN_FRAGMENT_DISPLAYED_TAG)
        return view
    }

    /**
     * Returns false for ids outside the three menu items; the bottom navigation listener passes
     * this on, so such an item is not shown as selected.
     */
    private fun switchToFragment(id: Int, forceRefresh: Boolean = false): Boolean {
        // Reuses the child fragment already registered under the tag, otherwise creates it
        fun mapFragment(tag: String, fallback: () -> Fragment): Pair<String, Fragment> =
            tag to (childFragmentManager.findFragmentByTag(tag) ?: fallback())

        val (tag, fragment) = when (id) {
            R.id.nav_menu_help_item -> mapFragment("HelpFragmentTag") { HelpFragment.newInstance() }

            R.id.nav_menu_history_item -> mapFragment("HistoryFragment") { HistoryFragment.newInstance() }

            R.id.nav_menu_settings_item -> mapFragment("SettingsFragment") { SettingsFragment.newInstance() }

            else -> return false
        }
        // Read before the field is overwritten. Example: history shown, history tapped again with
        // forceRefresh true: alreadyCurrent is true, the fragment is already added, so it scrolls
        // to top instead of being replaced.
        val alreadyCurrent = currentNavigationFragmentId == id
        currentNavigationFragmentId = id
        // A fragment found by tag and already added is left in place, so repeated calls from
        // onStart do not stack transactions.
        if (!fragment.isAdded) {
            childFragmentManager.beginTransaction().setCustomAnimations(
                    R.anim.fade_in_short, R.anim.fade_out_short
                ).replace(R.id.navigation_fragment_container, fragment, tag).commit()
        } else if (forceRefresh && alreadyCurrent && fragment is ScrollableNavigationFragment) {
            fragment.scrollToTop()
        }

        return true
    }

    override fun onStart() {
        super.onStart()

        toolbar.setNavigationOnClickListener {
            onNavigationClicked()
        }
        bottomNav.setOnNavigationItemSelectedListener { menuItem ->
            switchToFragment(menuItem.itemId, true)
        }
        val fullScreenFragment = childFragmentManager
            .findFragmentByTag(fullscreenFragmentTag)
        if (fullScreenFragment == null) {
            switchToFragment(currentNavigationFragmentId)
        } else {
            // The cast assumes whatever is registered under the saved tag implements
            // IFullScreenFragment.
            configureNavigationToolbar((fullScreenFragment as IFullScreenFragment).title)
        }
    }

    /**
     * The tag is stored last; it marks full-screen mode for onStart and onSaveInstanceState. If
     * the view does not exist yet, the toolbar is left unchanged and onStart configures it later.
     */
    fun setFragmentFullScreen(fragment: IFullScreenFragment) {
        val fullScreenFragmentTag = fragment.fullScreenFragmentTag
        if ((fragment as Fragment).isAdded.not()) {
            childFragmentManager.beginTransaction()
                .replace(R.id.navigation_fullscreen_fragment_container, fragment, fullScreenFragmentTag)
                .commit()
        }
        configureNavigationToolbar(fragment.title)
        this.fullscreenFragmentTag = fullScreenFragmentTag
    }

    /**
     * Hides the regular container and the bottom bar, and animates the icon from close to back.
     * Tapping the icon then leads to restoreDefaultNavigationLayout instead of closing.
     */
    private fun configureNavigationToolbar(title: Int) {
        view?.run {
            findViewById<View>(R.id.navigation_fullscreen_fragment_container).visibility = VISIBLE
            findViewById<View>(R.id.navigation_fragment_container).visibility = GONE
            bottomNav.visibility = GONE
            toolbar.setTitle(title)
            toolbar.setNavigationIcon(
                com.evtatec.calculator.R.drawable.nav_close_to_back_avd, animated = true
            )
            toolbar.setNavigationOnClickListener { restoreDefaultNavigationLayout() }
        }
    }

    /**
     * Reverses configureNavigationToolbar: removes the full-screen fragment if it is added, clears
     * the tag so later onStart calls and saved state show the regular child, and animates the icon
     * from back to close.
     */
    private fun restoreDefaultNavigationLayout() {
        childFragmentManager.findFragmentByTag(fullscreenFragmentTag)?.apply {
            if (this.isAdded) {
                this@NavigationFragment.childFragmentManager.beginTransaction().remove(this).commit()
            }
        }
        fullscreenFragmentTag = null
        view?.run {
            findViewById<View>(R.id.navigation_fullscreen_fragment_container).visibility = GONE
            findViewById<View>(R.id.navigation_fragment_container).visibility = VISIBLE
            bottomNav.visibility = VISIBLE
            toolbar.setTitle(R.string.app_name)
            toolbar.setNavigationIcon(
                com.evtatec.calculator.R.drawable.nav_back_to_close_avd, animated = true
            )
            toolbar.setNavigationOnClickListener { onNavigationClicked() }
        }
    }

    /**
     * Without a listener, finishes the activity and overrides its exit animation with a fade-in
     * and a slide out to the left.
     */
    private fun onNavigationClicked() {
        if (navigationListener == null) {
            activity?.finish()
            activity?.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        } else {
            navigationListener?.onNavigationCloseRequest()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(FULLSCREEN_FRAGMENT_DISPLAYED_TAG, fullscreenFragmentTag)
        outState.putInt(NAVIGATION_FRAGMENT_ID_KEY, currentNavigationFragmentId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        childFragmentManager.findFragmentByTag(fullscreenFragmentTag)?.run {
            setFragmentFullScreen(this as IFullScreenFragment)
        }
    }

    /**
     * After reattaching, navigation falls back to finishing the activity unless a caller sets the
     * listener again.
     */
    override fun onDetach() {
        navigationListener = null
        super.onDetach()
    }

    /**
     * onStart installs the toolbar listener again, so stop and start keep it consistent.
     */
    override fun onStop() {
        toolbar.setNavigationOnClickListener(null)
        super.onStop()
    }

    fun showBottomNavigation() {
        lastRequestedBottomNavVisibility = VISIBLE
        view?.run {
            ConstraintSet().apply {
                val navLayoutContainer: ConstraintLayout = requireNotNull(findViewById<ConstraintLayout>(R.id.nav_layout))
                clone(navLayoutContainer)
                // Drops the top anchor and pins the bar's bottom to the parent's bottom, which
                // places it back on screen.
                clear(R.id.nav_bottom_menu, ConstraintSet.TOP)
                connect(R.id.nav_bottom_menu, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                val transition = AutoTransition().apply {
                    addListener(object : TransitionListenerAdapter() {
                        override fun onTransitionStart(transition: Transition) {
                            transition.removeListener(this)
                            // Visibility is applied when the slide starts, so the bar is visible
                            // while it moves in.
                            findViewById<View>(R.id.nav_bottom_menu)
                                ?.visibility = lastRequestedBottomNavVisibility
                        }
                    })
                }
                // beginDelayedTransition has to come before applyTo, so that the constraint change
                // is animated rather than applied at once.
                TransitionManager.beginDelayedTransition(navLayoutContainer, transition)
                applyTo(navLayoutContainer)
            }
        }
    }

    fun hideBottomNavigation() {
        lastRequestedBottomNavVisibility = INVISIBLE
        view?.run {
            ConstraintSet().apply {
                val navLayoutContainer: ConstraintLayout = requireNotNull(findViewById<ConstraintLayout>(R.id.nav_layout))
                clone(navLayoutContainer)
                // Both vertical anchors are cleared, then the bar's top is pinned to the parent's
                // bottom, so it sits just below the visible area.
                clear(R.id.nav_bottom_menu, ConstraintSet.TOP)
                clear(R.id.nav_bottom_menu, ConstraintSet.BOTTOM)
                connect(R.id.nav_bottom_menu, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                val transition = AutoTransition().apply {
                    addListener(object : TransitionListenerAdapter() {
                        override fun onTransitionEnd(transition: Transition) {
                            transition.removeListener(this)
                            // Visibility is applied only at the end, so the bar stays visible
                            // while it slides out.
                            findViewById<View>(R.id.nav_bottom_menu)?.visibility = lastRequestedBottomNavVisibility
                        }
                    })
                }
                TransitionManager.beginDelayedTransition(navLayoutContainer, transition)
                applyTo(navLayoutContainer)
            }
        }
    }

    companion object {
        /**
         * Tag under which a host can register and look up this fragment.
         */
        const val TAG = "NavigationFragmentTag"

        @JvmStatic
        fun newInstance(): NavigationFragment {
            return NavigationFragment()
        }
    }
}
