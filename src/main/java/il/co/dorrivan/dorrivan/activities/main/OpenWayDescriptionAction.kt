/*
 * Singleton dialog callback; every call builds a new bundle and a new fragment instance.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.app.Dialog

import androidx.core.os.bundleOf

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WayDescriptionFragment

/**
 * Opens WayDescriptionFragment with WITH_BACK set to true; the dialog is ignored.
 */
internal object OpenWayDescriptionAction : (Dialog) -> Unit {
    override fun invoke(it: Dialog) {
        // Inside run the bundle is the receiver, so this passes the bundle, not the object.
        bundleOf("WITH_BACK" to true).run {
            // If ACTIVITY is null, nothing opens.
            ACTIVITY?.open(WayDescriptionFragment::class.java.newInstance(), this, null)
        }
    }
}
