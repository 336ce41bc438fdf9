package il.co.dorrivan.dorrivan.activities.main

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import il.co.dorrivan.dorrivan.R

@Suppress("LocalVariableName", "ClassName", "FunctionName")
class MainActivityOnDrawerItemClicked9_3(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        // Closes the drawer at the end edge, which follows the layout direction.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
    }
}
