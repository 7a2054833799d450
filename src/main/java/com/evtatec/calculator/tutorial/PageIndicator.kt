/*
 * A horizontally scrolling row of bullet images with one bullet per page of an attached ViewPager,
 * where the bullet for the current page is marked selected. init builds the inner LinearLayout and
 * chooses the bullet drawable and padding. setViewPager registers this view as the pager's
 * page-change listener, then creates or refreshes the bullets from the adapter's count. Each page
 * selection moves the selected mark through setCurrentItem, and every page-change callback is
 * passed on to an optional listener set with setPageChangeListener. Tapping a bullet moves the
 * pager to that bullet's index.
 */
package com.evtatec.calculator.tutorial

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

class PageIndicator : HorizontalScrollView, ViewPager.OnPageChangeListener {

    /**
     * Prototype only: each bullet gets its own instance through constantState.newDrawable, so one
     * bullet's selected or enabled state does not show on the others.
     */
    private lateinit var itemDrawable: Drawable
    /**
     * The only child of this scroll view; it holds the bullets in page order, so a child's index
     * equals its page index.
     */
    private lateinit var indicatorList: LinearLayout

    private var viewPager: ViewPager? = null
    private var listener: ViewPager.OnPageChangeListener? = null

    private var imagePadding = 0
    /**
     * Index of the bullet currently marked selected; setCurrentItem reads it to clear the old
     * mark.
     */
    private var currentItem = 0

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        indicatorList = LinearLayout(context).also {
            it.orientation = LinearLayout.HORIZONTAL
            // WRAP_CONTENT width with CENTER gravity centres the row while the bullets fit, and
            // lets it scroll once they are wider than the view.
            val params = FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.CENTER)
            addView(it, params)
        }

        // Default padding, replaced by the bullet_padding attribute when attributes are supplied.
        imagePadding = context.resources.getDimension(R.dimen.pager_indicator_padding).toInt()
        currentItem = 0

        attrs?.let {
            val attributes = context.obtainStyledAttributes(it, R.styleable.PageIndicator)
            // When attributes are given, bullet_drawable must be set, or requireNotNull throws
            // IllegalArgumentException.
            itemDrawable = requireNotNull(attributes.getDrawable(R.styleable.PageIndicator_bullet_drawable))
            imagePadding = attributes.getDimension(R.styleable.PageIndicator_bullet_padding, imagePadding.toFloat()).toInt()
            attributes.recycle()
        } ?: run {
            // Construction from code alone falls back to the bundled tutorial bullet.
            itemDrawable = requireNotNull(ContextCompat.getDrawable(context, R.drawable.ic_pager_indicator_tutorial))
        }
    }

    fun setViewPager(viewPager: ViewPager?) {
        // Unregister from the previous pager first so it stops calling this view; passing null
        // detaches the view and adds no bullets.
        this.viewPager?.removeOnPageChangeListener(this)
        this.viewPager = viewPager
        viewPager?.addOnPageChangeListener(this)
        this.setStepCount()
    }

    private fun setStepCount() {
        viewPager?.let {
            // Take the pager's current page before building the bullets, so the right one starts
            // selected.
            currentItem = it.currentItem
            // An adapter must be set on the pager before this call, or the !! throws.
            it.adapter!!.run {
                // Passing count as the unlocked count enables every bullet.
                setStepCount(count, count)
            }
        }
    }

    /**
     * Reuses existing ImageView children by index and creates only the missing ones. With a count
     * of 3 and no children, it adds bullets 0 to 2; with 3 children, it only refreshes their
     * states.
     */
    private fun setStepCount(actualTotal: Int, unlockedCount: Int) {
        (0 until actualTotal).forEach { index ->
            val imageView = indicatorList.getChildAt(index) as? ImageView ?: ImageView(context).apply {
                setImageDrawable(itemDrawable.constantState?.newDrawable())

                setPadding(imagePadding, imagePadding, imagePadding, imagePadding)

                // The click listener reads this tag back as the target page index.
                tag = index
                setOnClickListener {
                    viewPager?.currentItem = it.tag as Int
                }

                indicatorList.addView(this)
            }

            imageView.isSelected = index == currentItem
            // For example, with actualTotal 5 and unlockedCount 3, bullets 3 and 4 are disabled.
            imageView.isEnabled = index < unlockedCount
        }
    }

    /**
     * Moves the selected mark from the old bullet to position; both indices must have ImageView
     * children.
     */
    private fun setCurrentItem(position: Int) {
        (indicatorList.getChildAt(currentItem) as ImageView).isSelected = false
        (indicatorList.getChildAt(position) as ImageView).isSelected = true
        // Stored last so the next call clears this bullet.
        currentItem = position
    }

    fun setPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        this.listener = listener
    }

    /**
     * Scroll progress is only forwarded; the bullets change only when a page is selected.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        // Bullets are updated before the outside listener is notified.
        setCurrentItem(position)
        listener?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        listener?.onPageScrollStateChanged(state)
    }
}
