/*
 * Shows a question asking the user to choose between the BASIC and PREMIUM way, and lets them
 * toggle between the two or go on. The description text is taken from the shared companion list
 * `types`, whose entry is picked by matching `clientAgreementTypeID` to the current way's ordinal
 * plus one. `onArguments` can replace that list and refresh the text. The "yes" answer opens the
 * signature screen for BASIC, or for a user with a credit card; otherwise it asks the main
 * activity to open its web view.
 */
package il.co.dorrivan.dorrivan.fragments.penaltyFragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.SearchFragmentNew
import il.co.dorrivan.dorrivan.models.MobileClientWayChoiceDataType
import il.co.dorrivan.dorrivan.models.WayType
import il.co.dorrivan.dorrivan.utils.UserSingleton
import unnamed.colorSubstringBetween
import unnamed.onSafeClickListener

class QuestionChooseWay : BaseFragment() {

    /**
     * Current choice, PREMIUM at start; it is read by the text lookup and by every navigation
     * bundle.
     */
    var wayType: WayType = WayType.PREMIUM

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbar(true)
        setClickListeners()
        // When the shared list is empty, the text is left as the layout sets it.
        if (!types.isNullOrEmpty()) {
            setView()
        }
    }

    override fun onArguments(bundle: Bundle) {
        super.onArguments(bundle)
        if (bundle.get("TYPES") != null) {
            // If the value is not a list of this type, the safe cast yields null and the previous
            // list is kept.
            types = bundle.get("TYPES") as? List<MobileClientWayChoiceDataType> ?: types
        }
        setView()
    }

    /**
     * Reads the view through `requireView`, so the fragment's view must already exist. An ordinal
     * of 0 matches ID 1 and an ordinal of 1 matches ID 2. If no entry matches, the text is set to
     * null.
     */
    private fun setView() {
        requireView().findViewById<TextView>(R.id.question_way_text)?.let {
            it.text = types.firstOrNull { item ->
                item.clientAgreementTypeID == wayType.ordinal + 1
            }?.description?.colorSubstringBetween("[r]", "[/r]", R.color.colorAccent)
        }
    }

    private fun setClickListeners() {
        requireView().findViewById<ImageView>(R.id.question_way_to_clubs).onSafeClickListener {
            val bundle = bundleOf("WAY_TYPE" to wayType)
            ACTIVITY?.open(SearchFragmentNew::class.java.newInstance(), bundle, true)
        }
        requireView().findViewById<TextView>(R.id.question_way_no).onSafeClickListener {
            // "No" flips the choice and redraws the text rather than leaving the screen.
            wayType = if (wayType == WayType.BASIC) WayType.PREMIUM else WayType.BASIC
            setView()
        }
        requireView().findViewById<TextView>(R.id.question_way_yes).onSafeClickListener {
            when {
                wayType == WayType.BASIC ->
                    ACTIVITY?.open(
                        WaySignatureFragment::class.java.newInstance(),
                        bundleOf(
                            "WAY_TYPE" to wayType,
                            TITLE to types.firstOrNull { item ->
                                item.clientAgreementTypeID == wayType.ordinal + 1
                            }?.name,
                            "WITH_BACK" to withBack
                        ),
                        null
                    )
                // Null login data counts as having no credit card.
                UserSingleton.userLoginData?.hasCreditCard ?: false ->
                    ACTIVITY?.open(
                        WaySignatureFragment::class.java.newInstance(),
                        bundleOf(
                            "WAY_TYPE" to wayType,
                            TITLE to types.firstOrNull { item ->
                                item.clientAgreementTypeID == wayType.ordinal + 1
                            }?.name,
                            "WITH_BACK" to withBack
                        ),
                        null
                    )
                else -> {
                    // The flag is set before `addWebView` is called, so the main activity can see
                    // it.
                    mainActivity?.doNavigateToSingForm = true
                    mainActivity?.addWebView()
                }
            }
        }
    }

    override fun getLayout(): Int = R.layout.fragment_question_choose_way

    companion object {
        /**
         * Lives in the companion, so every instance reads and overwrites the same list.
         */
        var types: List<MobileClientWayChoiceDataType> = ArrayList()
    }
}
