package il.co.dorrivan.dorrivan.activities.main

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import il.co.dorrivan.dorrivan.R

/**
 * Closes the end drawer in the same way as DrawerCloseLambda10.
 */
internal class DrawerCloseLambda10Second(private val activity: MainActivity) : () -> Unit{
  override fun invoke() {
    activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
  }
}
