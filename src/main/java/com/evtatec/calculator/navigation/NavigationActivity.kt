/*
 * Hosts NavigationFragment for the navigation screen and reports choices back to the activity that
 * started it. When the side_by_side resource is true, it returns a switch result code and closes
 * at once. It receives help, history and selection-mode callbacks. Tutorial and symbol-list
 * requests open other activities. Opening a history entry finishes with the entry's id and
 * middle-dot flag. The selectionMode and originalStatusBarColor fields are shared by the selection
 * start and exit callbacks and by onBackPressed.
 */
package com.evtatec.calculator.navigation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.evtatec.calculator.R
import com.evtatec.calculator.help.HelpFragment
import com.evtatec.calculator.history.Entry
import com.evtatec.calculator.history.HistoryFragment
import com.evtatec.calculator.history.SelectionMode
import com.evtatec.calculator.symbols.SymbolListActivity
import com.evtatec.calculator.tutorial.TutorialActivity

class NavigationActivity : AppCompatActivity(),
    HelpFragment.IHelpActionCallback,
    HistoryFragment.IHistoryActionCallback,
    SelectionMode.ActivityCallback {

    companion object {
        /**
         * The caller receives these result codes in onActivityResult, because start launches this
         * activity for a result.
         */
        const val SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE = 3942
        const val OPEN_PART_RESULT_CODE = 3941
        /**
         * These are the extra keys that openHistoryEntry writes into the result intent, and the
         * caller reads them back with the same keys.
         */
        const val HISTORY_ENTRY_TO_OPEN_ID = "NavigationActivityOpenPartKey"
        const val PART_TO_OPEN_HAS_MIDDLE_DOT = "NavigationActivityHasMiddleDot"

        @JvmStatic
        fun start(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, NavigationActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * This is non-null only between onSelectionModeStarted and onSelectionModeExited, and
     * onBackPressed checks it.
     */
    private var selectionMode: SelectionMode? = null
    /**
     * Zero means no color is saved. It is filled on selection start and cleared on exit.
     */
    private var originalStatusBarColor: Int = 0

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This check runs before any fragment is attached, so the caller just gets result code
        // 3942 and this screen never shows its content.
        if (resources.getBoolean(R.bool.side_by_side)) {
            setResult(SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE)
            finish()
            return
        }

        // A fragment already restored under this tag, for example after recreation, is reused, and
        // isAdded prevents a second copy from being committed.
        var fragment = supportFragmentManager.findFragmentByTag("NavigationFragmentTag") as? NavigationFragment
        if (fragment == null)
            fragment = NavigationFragment.newInstance()
        if (!fragment.isAdded)
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, "NavigationFragmentTag")
                .commit()

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out)
    }

    override fun onTutorialRequested() {
        TutorialActivity.start(this)
    }

    override fun onSymbolListRequested() {
        SymbolListActivity.start(this)
    }

    /**
     * The caller looks up the entry by this id and flag after this activity finishes with code
     * 3941.
     */
    override fun openHistoryEntry(entry: Entry) {
        val resultIntent = Intent()
        resultIntent.putExtra(HISTORY_ENTRY_TO_OPEN_ID, entry.id)
        resultIntent.putExtra(PART_TO_OPEN_HAS_MIDDLE_DOT, entry.hasMiddleDot)
        setResult(OPEN_PART_RESULT_CODE, resultIntent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
    }

    override fun onSelectionModeStarted(mode: SelectionMode) {
        selectionMode = mode
        // The zero check keeps a repeated start without an exit from overwriting the saved color
        // with the selection color.
        if (originalStatusBarColor == 0) {
            originalStatusBarColor = window.statusBarColor
            window.statusBarColor =
                ResourcesCompat.getColor(resources, R.color.history_selection_status_bar_color, theme)
        }
        findViewById<View>(R.id.navigation_toolbar).visibility = View.GONE
        // This throws when the tagged fragment is missing, because the bottom navigation cannot be
        // hidden without it.
        val fragment = supportFragmentManager.findFragmentByTag("NavigationFragmentTag") as? NavigationFragment
            ?: throw IllegalStateException("Unable to find NavigationFragmentTag")
        fragment.hideBottomNavigation()
    }

    override fun onSelectionModeExited(mode: SelectionMode) {
        selectionMode = null
        window.statusBarColor = originalStatusBarColor
        // Resetting to zero lets the next selection start save the current color again.
        originalStatusBarColor = 0
        findViewById<View>(R.id.navigation_toolbar).visibility = View.VISIBLE
        val fragment = supportFragmentManager.findFragmentByTag("NavigationFragmentTag") as? NavigationFragment
            ?: throw IllegalStateException("Unable to find NavigationFragmentTag")
        fragment.showBottomNavigation()
    }

    /**
     * While a selection is active, back ends the selection instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (selectionMode == null) {
            super.onBackPressed()
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        } else {
            selectionMode?.finish()
        }
    }
}
