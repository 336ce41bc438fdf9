/*
 * Opens a WaySignatureFragment for the premium way, without back navigation, titled with the
 * matching entry's name from the data list, unless a signature fragment is already attached.
 */
package il.co.dorrivan.dorrivan.activities.main

import androidx.core.os.bundleOf
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WaySignatureFragment
import il.co.dorrivan.dorrivan.models.MobileClientWayChoiceDataType
import il.co.dorrivan.dorrivan.models.WayType

internal class ChooseWaySignatureLambda(private val activity: MainActivity) : (Any?, String?, String?) -> Unit {
  override fun invoke(data: Any?, first: String?, second: String?) {
    val currentFragmentList =
        activity.supportFragmentManager.fragments.filterIsInstance(WaySignatureFragment::class.java)
    // Returning here keeps repeated calls from stacking a second signature fragment.
    if (currentFragmentList.isNotEmpty()) return

    // Non-list data, or no entry whose ID equals the PREMIUM ordinal plus one, leaves the title
    // null.
    val premiumWay = (data as? List<MobileClientWayChoiceDataType?>?)?.firstOrNull {
      it!!.clientAgreementTypeID == WayType.PREMIUM.ordinal + 1
    }

    val bundle = bundleOf(
      "WAY_TYPE" to WayType.PREMIUM,
      "TITLE" to premiumWay?.name,
      "WITH_BACK" to false
    )

    activity.open(WaySignatureFragment(), bundle)
  }
}
