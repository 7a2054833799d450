/*
 * Shows the tutorial as a pager of slides, either as a dialog or as a plain fragment inside an
 * activity. onCreateView reads the launch flag, builds the adapter with the application's media
 * player configurer and restores the saved page. onStart wires the indicator and buttons, and
 * onStop unwires them. Each page change restarts that slide's video and recomputes which buttons
 * show.
 */
package com.evtatec.calculator.tutorial

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.evtatec.calculator.IMediaPlayerConfigurer
import com.evtatec.calculator.navigation.IFullScreenFragment

/**
 * Bundle key for the pager position, written in onSaveInstanceState and read back in onCreateView.
 */
private const val CURRENT_STEP_KEY = "CURRENT_STEP_KEY"

class TutorialFragment : DialogFragment(), ViewPager.OnPageChangeListener, IFullScreenFragment {

    private lateinit var tutorialPagerAdapter: TutorialPagerAdapter
    private lateinit var viewPager: ViewPager
    private lateinit var backButton: View
    private lateinit var nextButton: View
    private lateinit var doneButton: View
    private lateinit var pageIndicator: PageIndicator

    /**
     * When true, the done button appears on the last page; it is set from the arguments in
     * onCreateView.
     */
    private var firstLaunch: Boolean = false

    override val title: Int = R.string.tutorial_activity_name

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // newInstance stores its flag under this key. getBoolean yields false for a missing key,
        // so the exception fires only when no arguments bundle was set.
        firstLaunch = arguments?.getBoolean(TUTORIAL_ALREADY_COMPLETED)
            ?: throw IllegalStateException("Fragment should be created using newInstance")
        val rootView = requireNotNull(inflater.inflate(R.layout.tutorial_fragment, container, false))
        // The application must implement IMediaPlayerConfigurer.Provider, otherwise this cast
        // throws.
        val mediaPlayerConfigurer = (requireActivity().application as IMediaPlayerConfigurer.Provider).getMediaPlayerConfigurer()
        tutorialPagerAdapter = TutorialPagerAdapter(childFragmentManager, mediaPlayerConfigurer)
        viewPager = rootView.findViewById(R.id.tutorial_pager)
        viewPager.adapter = tutorialPagerAdapter
        // Restores the page after recreation, and starts at 0 on a first creation.
        viewPager.currentItem = savedInstanceState?.getInt(CURRENT_STEP_KEY, 0) ?: 0
        pageIndicator = rootView.findViewById(R.id.tutorial_pager_indicator)
        doneButton = rootView.findViewById(R.id.tutorial_done_button)
        nextButton = rootView.findViewById(R.id.tutorial_next_button)
        backButton = rootView.findViewById(R.id.tutorial_back_button)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(false)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        pageIndicator.setPageChangeListener(this)
        pageIndicator.setViewPager(viewPager)
        doneButton.setOnClickListener { onDoneButtonClicked() }
        nextButton.setOnClickListener { onNextButtonClicked() }
        backButton.setOnClickListener { onBackButtonClicked() }
        updateButtonsState(viewPager.currentItem)
        if (dialog != null) {
            val decorView = activity?.window?.decorView
            // Posted so the activity's decor view has been measured before its size is read. Each
            // side is capped at the max size, then the control bar height is added: a 1080x1920
            // decor with max 800 and bar 100 gives an 800x900 window.
            decorView?.post {
                val dialogWindow = dialog?.window
                if (dialogWindow != null) {
                    val maxSize = resources.getDimensionPixelSize(R.dimen.tutorial_dialog_max_size)
                    val controlBarSize = resources.getDimensionPixelSize(R.dimen.tutorial_control_bar_size)
                    dialogWindow.setLayout(decorView.measuredWidth.coerceAtMost(maxSize),
                            decorView.measuredHeight.coerceAtMost(maxSize) + controlBarSize)
                }
                dialog?.setOnCancelListener { onDialogCancelled() }
            }
        }
    }

    private fun onDialogCancelled() = activity?.onBackPressed()

    /**
     * With 3 pages, position 0 hides back, and position 2 hides next and shows done only when
     * firstLaunch is true. Middle pages show both back and next.
     */
    private fun updateButtonsState(position: Int) {
        val isFirstItem = position == 0
        backButton.visibility = if (isFirstItem) View.GONE else View.VISIBLE
        val isLastItem = position == tutorialPagerAdapter.count - 1
        nextButton.visibility = if (isLastItem) View.GONE else View.VISIBLE
        doneButton.visibility = if (firstLaunch && isLastItem) View.VISIBLE else View.GONE
    }

    private fun onDoneButtonClicked() {
        setTutorialCompleted(context)
        // No dialog means the fragment is embedded in an activity, so the activity is finished
        // with RESULT_OK instead of dismissing a dialog.
        if (dialog == null) {
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        } else {
            dialog?.dismiss()
        }
    }

    private fun onNextButtonClicked() {
        val newPosition = viewPager.currentItem + 1
        if (newPosition < tutorialPagerAdapter.count) {
            viewPager.currentItem = newPosition
        }
    }

    private fun onBackButtonClicked() {
        val newPosition = viewPager.currentItem - 1
        if (newPosition >= 0) {
            viewPager.currentItem = newPosition
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Nothing to do
    }

    override fun onPageSelected(position: Int) {
        // getItem returns the cached slide for this position once it is instantiated, so its video
        // restarts each time the page becomes current.
        tutorialPagerAdapter.getItem(position).restartVideo()
        updateButtonsState(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Nothing to do
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CURRENT_STEP_KEY, viewPager.currentItem)
    }

    override fun onStop() {
        // Undoes what onStart registered, so no listener stays attached while stopped.
        dialog?.setOnCancelListener(null)
        doneButton.setOnClickListener(null)
        nextButton.setOnClickListener(null)
        backButton.setOnClickListener(null)
        pageIndicator.setViewPager(null)
        pageIndicator.setPageChangeListener(null)
        super.onStop()
    }

    override fun onDestroy() {
        // Drops the adapter's configurer, so slides instantiated after this get none.
        tutorialPagerAdapter.resetMediaPlayerConfigurer()
        super.onDestroy()
    }

    override val fullScreenFragmentTag: String = TAG

    companion object {

        const val TAG = "TutorialFragmentTag"

        @JvmStatic
        fun newInstance(firstLaunch: Boolean): TutorialFragment {
            val fragment = TutorialFragment()
            val arguments = Bundle()
            arguments.putBoolean(TUTORIAL_ALREADY_COMPLETED, firstLaunch)
            fragment.arguments = arguments
            return fragment
        }
    }
}
