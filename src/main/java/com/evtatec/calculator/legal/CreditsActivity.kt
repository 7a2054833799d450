/*
 * Lists a fixed set of credits and opens the one tapped. If the layout contains a detail
 * container, it is treated as two-pane: a click reuses or adds a CreditDetailFragment there and
 * pushes the chosen credit into it. Otherwise the click starts CreditDetailActivity.
 * CreditsAdapter reads a static array and sends each row click back to the activity. In two-pane
 * mode it also tracks which row is highlighted as selected.
 */
package com.evtatec.calculator.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.evtatec.calculator.navigation.NavigationChildActivity

/**
 * Show credit list activity
 */

class CreditsActivity : NavigationChildActivity() {

    /**
     * This is set once in onCreate from the inflated layout and decides both how clicks are routed
     * and whether rows get highlighted.
     */
    private var hasDetailPane = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = resources.getString(R.string.credits_activity_name)
        setContentView(R.layout.credits_activity)

        // Show the Up button in the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // If R.id.credit_detail_container exists which means a two-pane layout is applied
        hasDetailPane = findViewById<View>(R.id.credit_detail_container) != null
        (findViewById<RecyclerView>(R.id.credits_list)).apply {
            // Passing hasDetailPane as displaySelected means rows get a lasting highlight only in
            // the two-pane layout.
            adapter = CreditsAdapter({ onCreditClicked(it) }, hasDetailPane)
            addItemDecoration(DividerItemDecoration(this@CreditsActivity, DividerItemDecoration.VERTICAL))
        }
    }

    private fun onCreditClicked(credit: CreditData) {
        if (hasDetailPane) {
            // On later clicks, the fragment found by tag is reused and only its data is updated,
            // so newInstance's arguments matter only for the first one created.
            val fragment = (supportFragmentManager.findFragmentByTag(CreditDetailFragment.TAG)
                    ?: CreditDetailFragment.newInstance(credit.title, credit.content))
            if (!fragment.isAdded) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.credit_detail_container, fragment, CreditDetailFragment.TAG)
                        .commit()
            }
            (fragment as CreditDetailFragment).setCreditData(credit)
        } else {
            // In the single-pane layout, each click opens a new detail screen.
            CreditDetailActivity.start(this, credit)
        }
    }

    /**
     * Binds CREDITS to rows. Every click reaches clickListener, and when displaySelected is true
     * it first moves the highlight to the clicked row.
     */
    class CreditsAdapter(private val clickListener: (CreditData) -> Unit,
                         private val displaySelected: Boolean) : RecyclerView.Adapter<CreditsAdapter.ViewHolder>() {

        /**
         * currentSelectedView is the label to un-highlight on the next click.
         * currentSelectedPosition outlives view recycling and lets onBindViewHolder restore the
         * highlight.
         */
        private var currentSelectedView: View? = null
        private var currentSelectedPosition = RecyclerView.NO_POSITION

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The adapter position indexes CREDITS directly, so the array order is the order shown
            // on screen.
            val data = CREDITS[position]
            // A recycled row shows the highlight only if it shows the selected credit.
            holder.creditLabel.isSelected = position == currentSelectedPosition
            // The click lambda captures the position at bind time, and "it" is the clicked label
            // view.
            holder.bind(data) {
                if (displaySelected) {
                    // For example, tapping row 2 and then row 5 clears row 2's view, selects row
                    // 5's view, and stores position 5.
                    currentSelectedView?.isSelected = false
                    it?.isSelected = true
                    currentSelectedView = it
                    currentSelectedPosition = position
                }
                // This is called in both layouts, after any highlight change.
                clickListener(data)
            }
        }

        override fun getItemCount(): Int {
            return CREDITS.size
        }

        /**
         * Each holder inflates its own credits_button row into the parent without attaching it.
         */
        class ViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.credits_button, parent, false)) {
            /**
             * The lazy delegate looks up the label once per holder and reuses it on each later
             * bind.
             */
            val creditLabel: TextView by lazy { itemView.findViewById<TextView>(R.id.credit_item) }

            fun bind(credit: CreditData, listener: View.OnClickListener) {
                creditLabel.setText(credit.title)
                creditLabel.setOnClickListener(listener)
            }
        }

        /**
         * CREDITS holds 15 entries, and getItemCount reports that size.
         */
        companion object {

            /**
             * Credits description list
             */
            private val CREDITS = arrayOf(
                    CreditData(R.string.credits_aosp_title, R.string.credits_aosp_content),
                    CreditData(R.string.credits_firebase_title, R.string.credits_firebase_content),
                    CreditData(R.string.credits_crashlytics_title, R.string.credits_crashlytics_content),
                    CreditData(R.string.credits_mdc_title, R.string.credits_mdc_content),
                    CreditData(R.string.credits_kotlin_title, R.string.credits_kotlin_content),
                    CreditData(R.string.credits_gson_title, R.string.credits_gson_content),
                    CreditData(R.string.credits_leakcanary_title, R.string.credits_leakcanary_content),
                    CreditData(R.string.credits_dagger2_title, R.string.credits_dagger2_content),
                    CreditData(R.string.credits_ejml_title, R.string.credits_ejml_content),
                    CreditData(R.string.credits_roboto_title, R.string.credits_roboto_content),
                    CreditData(R.string.credits_libffi_title, R.string.credits_libffi_content),
                    CreditData(R.string.credits_dtoa_title, R.string.credits_dtoa_content),
                    CreditData(R.string.credits_miniz_title, R.string.credits_miniz_content),
                    CreditData(R.string.credits_xxhash_title, R.string.credits_xxhash_content),
                    CreditData(R.string.credits_libc_title, R.string.credits_libc_content)
            )
        }
    }

    companion object {

        /** start an instance of CreditsActivity  */
        @JvmStatic
        fun start(context: Context) {
            // It launches with no extras, because the list is fixed inside the adapter.
            context.startActivity(Intent(context, CreditsActivity::class.java))
        }
    }
}
