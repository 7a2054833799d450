/*
 * Builds the settings screen from an XML preference resource and shows each list setting's chosen
 * option name as its summary. onCreateAdapter swaps in an adapter that strips left padding inside
 * category headers as each row is bound. onCreatePreferences runs initPref for the approximation,
 * decimals and palm-rejection settings, and initPref uses setSummary both at start-up and on every
 * later change. The privacy-policy entry opens a web address when clicked. scrollToTop lets the
 * navigation host move the list back to its first row.
 */
package com.evtatec.calculator.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import com.evtatec.android.util.openURL
import com.evtatec.calculator.R
import com.evtatec.calculator.navigation.NavigationFragment

class SettingsFragment : PreferenceFragmentCompat(), NavigationFragment.ScrollableNavigationFragment {

    /**
     * Returns a PreferenceGroupAdapter whose binding step is extended only for PreferenceCategory
     * rows; all other rows bind exactly as the base adapter does.
     */
    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<PreferenceViewHolder> {
        return object : PreferenceGroupAdapter(preferenceScreen) {
            override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                if (getItem(position) is PreferenceCategory) {
                    setZeroPaddingToLayoutChildren(holder.itemView)
                }
            }

            /**
             * Walks the view tree depth first. Every ViewGroup with at least one child gets left
             * padding 0 and keeps its top, right and bottom padding. Leaf views are not changed,
             * and a ViewGroup with no children keeps its padding because the loop body never runs.
             */
            private fun setZeroPaddingToLayoutChildren(view: View) {
                val isLayout = view is ViewGroup
                if (!isLayout) {
                    return
                }
                val layout = view as ViewGroup

                val childCount = layout.childCount
                var i = 0
                while (i < childCount) {
                    val viewChild = layout.getChildAt(i)
                    setZeroPaddingToLayoutChildren(viewChild)
                    layout.setPadding(0, view.paddingTop, view.paddingRight, view.paddingBottom)
                    i++
                }
            }
        }
    }

    /**
     * All setup is skipped when the fragment has no context. The defaults passed in are index
     * strings taken from Settings, not option names.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
        context?.let {
            val sharedPreferences = preferenceManager.sharedPreferences
            var default = Settings.getDefaultApproximationIndex(it)
            initPref(sharedPreferences, R.string.pref_approximation_key, R.array.approximationNames, default)
            default = Settings.getDefaultDecimalsIndex(it)
            initPref(sharedPreferences, R.string.pref_decimals_shown_key, R.array.decimalsNames, default)
            default = Settings.getDefaultPalmRejectionIndex(it)
            initPref(sharedPreferences, R.string.pref_palm_rejection_key, R.array.palmRejectionNames, default)
            val preference = findPreference<Preference>(getString(R.string.pref_privacy_policy_key))
            // Returning true marks the click as handled.
            preference?.setOnPreferenceClickListener {
                context?.let {
                    it.openURL(R.string.pref_privacy_policy_url)
                }
                true
            }
        }
    }

    /**
     * The stored value is an index string into namesArrayId, and defaultValueIndex is used when
     * nothing is stored. Both a null stored value and a key missing from the XML throw here.
     */
    private fun initPref(sharedPref: SharedPreferences, prefKey: Int, namesArrayId: Int, defaultValueIndex: String) {
        val index =
                sharedPref.getString(getString(prefKey), defaultValueIndex) ?: error("Required value was null.")
        val preference = findPreference<Preference>(getString(prefKey))!!
        preference.let {
            setSummary(it, namesArrayId, index)
            // Returning true lets the preference save newValue once the summary has been updated.
            it.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                setSummary(preference, namesArrayId, newValue)
                return@OnPreferenceChangeListener true
            }
        }
    }

    /**
     * Non-String values are ignored. parseInt throws on text that is not a number. An index
     * outside the names array leaves the old summary in place, so "1" with names [A, B, C] shows
     * B, while "3" changes nothing.
     */
    private fun setSummary(preference: Preference, namesArrayId: Int, value: Any) {
        if (value is String) {
            val names = resources.getStringArray(namesArrayId)
            val index = Integer.parseInt(value)
            if (index >= 0 && index < names.size) {
                preference.summary = names[index]
            }
        }
    }

    /**
     * listView is null before the view exists, and in that case nothing happens.
     */
    override fun scrollToTop() {
        listView?.let { list ->
            list.smoothScrollToPosition(0)
        }
    }

    companion object {
        const val TAG = "SettingsFragment"

        @JvmStatic
        fun newInstance() = SettingsFragment()
    }
}
