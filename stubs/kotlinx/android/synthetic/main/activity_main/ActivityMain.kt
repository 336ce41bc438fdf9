// Stand-in for the view accessors the Kotlin Android Extensions plugin generated for layout activity_main on an Activity
// (the plugin cannot run with Kotlin 2.x here): only the views the app reads, typed as it uses them, found by id.

package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import il.co.dorrivan.dorrivan.R

/**
 * Each read calls findViewById again, where the plugin cached the views for each Activity.
 */
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.nav_view: View get() = findViewById(R.id.nav_view)
val Activity.hello_user_tv: TextView get() = findViewById(R.id.hello_user_tv)
val Activity.card_number_tv: TextView get() = findViewById(R.id.card_number_tv)
val Activity.creditCard: View get() = findViewById(R.id.creditCard)
val Activity.demo_user_logout: View get() = findViewById(R.id.demo_user_logout)
val Activity.menu_switch_way: View get() = findViewById(R.id.menu_switch_way)
val Activity.load_card: View get() = findViewById(R.id.load_card)
val Activity.subscirption_time: TextView get() = findViewById(R.id.subscirption_time)
val Activity.subscirption_date_time: View get() = findViewById(R.id.subscirption_date_time)
