/*
 * Inflates the symbol list layout and sets up its RecyclerView with a SymbolListAdapter. It also
 * adds a SymbolListDecoration whose color and thickness come from resources. The title and
 * fullScreenFragmentTag properties come from IFullScreenFragment.
 */
package com.evtatec.calculator.symbols

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evtatec.calculator.navigation.IFullScreenFragment
import com.evtatec.calculator.tutorial.R

class SymbolListFragment : Fragment(), IFullScreenFragment {

    /**
     * A string resource id, not text.
     */
    override val title: Int = R.string.symbols_activity_name

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.symbol_list_fragment_layout, container, false)

        // If the layout has no view with this id, the view is returned without an adapter or
        // dividers.
        view?.let { v ->
            val recyclerView = v.findViewById<RecyclerView>(R.id.math_symbol_list)
            recyclerView?.let {
                it.adapter = SymbolListAdapter()

                // The color is read through the context's theme, so themed color resources
                // resolve.
                val color = ResourcesCompat.getColor(
                    it.resources,
                    R.color.divider_color,
                    it.context?.theme
                )

                // getDimension gives pixels as a float, which the decoration truncates when it
                // reserves space.
                val dimension = it.resources.getDimension(R.dimen.divider_size)

                it.addItemDecoration(SymbolListDecoration(color, dimension))
            }
        }
        return view
    }

    /**
     * Same value as TAG, which SymbolListActivity uses to find this fragment again.
     */
    override val fullScreenFragmentTag = TAG

    companion object {
        const val TAG = "SymbolListFragment"

        @JvmStatic
        fun newInstance(): SymbolListFragment {
            return SymbolListFragment()
        }
    }
}
