/*
 * Dialog callback that closes the main activity's end-side drawer, then opens a
 * WayDescriptionFragment, ignoring the dialog argument.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.app.Dialog
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WayDescriptionFragment

internal class DrawerWayDescriptionLambda(private val activity: MainActivity) : (Dialog) -> Unit {
  override fun invoke(dialog: Dialog) {
    activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
    // WITH_BACK is true here, whereas the signature flow in ChooseWaySignatureLambda passes false.
    val bundle = bundleOf("WITH_BACK" to true)
    activity.open(WayDescriptionFragment(), bundle)
  }
}
