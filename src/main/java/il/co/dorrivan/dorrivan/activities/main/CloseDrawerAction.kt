/*
 * A function object tied to one MainActivity, for places that expect a no-argument callback.
 */
package il.co.dorrivan.dorrivan.activities.main

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import il.co.dorrivan.dorrivan.R

/**
 * Closes the end drawer that is anchored to the GravityCompat.END edge.
 */
internal class CloseDrawerAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    // The drawer is looked up on every call, not cached.
    activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
  }
}
