/*
 * Shows one credit: the title resource becomes the host activity's title, and the content resource
 * goes through getHtml into a TextView with clickable links. Data comes either from the
 * newInstance arguments read in onCreate or later from setCreditData, called by the two-pane list.
 * The text view may not exist yet when data arrives, so bindCreditContent runs both when data
 * changes and when the view is created.
 */
package com.evtatec.calculator.legal

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evtatec.ktx.getHtml

class CreditDetailFragment : Fragment() {

    /**
     * This is set in onCreate, which runs before onCreateView reads it through bindCreditContent.
     */
    private lateinit var data: CreditData
    /**
     * This stays null until onCreateView, so bindCreditContent does nothing before the view
     * exists.
     */
    private var creditContent: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This throws if the fragment was built without arguments. getInt gives 0 for a key that
        // is absent.
        val args = requireNotNull(arguments)
        val title = args.getInt(CREDIT_DETAILS_INTENT_TITLE)
        val description = args.getInt(CREDIT_DETAILS_INTENT_DESCRIPTION)
        setCreditData(CreditData(title, description))
    }

    fun setCreditData(credit: CreditData) {
        data = credit
        // If the fragment has no activity, the safe call skips setting the title.
        activity?.title = getString(credit.title)
        bindCreditContent()
    }

    private fun bindCreditContent() {
        creditContent?.text = resources.getHtml(data.content)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        val view = requireNotNull(inflater.inflate(R.layout.credit_detail, container, false))
        creditContent = view.findViewById<TextView>(R.id.credit_details_content).apply {
            // LinkMovementMethod makes links in the styled text respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
            linksClickable = true
        }
        bindCreditContent()

        return view
    }

    companion object {

        /**
         * TAG is the key that both activities use to find an existing detail fragment.
         */
        const val TAG = "CreditDetailFragment"
        /**
         * These keys name both the intent extras and the fragment arguments.
         */
        const val CREDIT_DETAILS_INTENT_TITLE = "CreditDetailActivity#Title"
        const val CREDIT_DETAILS_INTENT_DESCRIPTION = "CreditDetailActivity#Description"

        @JvmStatic
        fun newInstance(titleRes: Int, contentRes: Int): CreditDetailFragment {
            return CreditDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(CREDIT_DETAILS_INTENT_TITLE, titleRes)
                    putInt(CREDIT_DETAILS_INTENT_DESCRIPTION, contentRes)
                }
            }
        }
    }
}
