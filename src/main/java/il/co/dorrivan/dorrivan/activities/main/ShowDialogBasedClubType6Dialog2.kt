package il.co.dorrivan.dorrivan.activities.main

import android.app.Dialog
import androidx.core.os.bundleOf
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WayDescriptionFragment

object ShowDialogBasedClubType6Dialog2 : (Dialog) -> Unit {
    /**
     * Opens WayDescriptionFragment with WITH_BACK set to true; nothing happens when ACTIVITY is
     * null.
     */
    override fun invoke(p1: Dialog) {
        val bundle = bundleOf("WITH_BACK" to true)
        ACTIVITY?.open(WayDescriptionFragment::class.java.newInstance(), bundle, null)
    }
}
