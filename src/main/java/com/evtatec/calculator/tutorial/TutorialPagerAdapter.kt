/*
 * Supplies one TutorialSlideFragment per entry in PAGES_DATA and caches the live slides by
 * position. instantiateItem hands each slide the configurer and caches it. destroyItem clears the
 * configurer and evicts the slide, so getItem can return the live slide for a position.
 */
package com.evtatec.calculator.tutorial

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.evtatec.calculator.IMediaPlayerConfigurer

class TutorialPagerAdapter(fragmentManager: FragmentManager, private var mediaPlayerConfigurer: IMediaPlayerConfigurer?) : FragmentPagerAdapter(fragmentManager) {

    private val fragments: SparseArray<TutorialSlideFragment> = SparseArray()

    internal fun resetMediaPlayerConfigurer() {
        mediaPlayerConfigurer = null
    }

    override fun getItem(position: Int): TutorialSlideFragment {
        return fragments[position] ?: TutorialSlideFragment.newInstance(position)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): TutorialSlideFragment {
        val fragment = super.instantiateItem(container, position) as TutorialSlideFragment
        fragment.mediaPlayerConfigurer = mediaPlayerConfigurer
        fragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        // Reads the cache before removing the entry, so a destroyed slide no longer holds the
        // configurer.
        fragments[position].mediaPlayerConfigurer = null
        fragments.remove(position)
    }

    override fun getCount(): Int {
        return TutorialSlideFragment.PAGES_DATA.size
    }
}
