// Stand-in for the view accessors the Kotlin Android Extensions plugin generated for layout item_ordered_club on a View
// (the plugin cannot run with Kotlin 2.x here): only the views the app reads, typed as it uses them, found by id.

package kotlinx.android.synthetic.main.item_ordered_club.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import il.co.dorrivan.dorrivan.R

/**
 * These non-null getters fail at the read when an id is missing from the row, where the plugin
 * returned null and the caller failed only on use.
 */
val View.my_orders_title: TextView get() = findViewById(R.id.my_orders_title)
val View.layout_Rbox: View get() = findViewById(R.id.layout_Rbox)
val View.layout_studio: View get() = findViewById(R.id.layout_studio)
val View.my_orders_address: TextView get() = findViewById(R.id.my_orders_address)
val View.my_orders_studio_date: TextView get() = findViewById(R.id.my_orders_studio_date)
val View.my_orders_studio_time: TextView get() = findViewById(R.id.my_orders_studio_time)
val View.my_orders_phone: TextView get() = findViewById(R.id.my_orders_phone)
val View.nav_icon: View get() = findViewById(R.id.nav_icon)
val View.my_orders_distance: TextView get() = findViewById(R.id.my_orders_distance)
val View.my_orders_rbox_date: TextView get() = findViewById(R.id.my_orders_rbox_date)
val View.my_orders_rbox_time: TextView get() = findViewById(R.id.my_orders_rbox_time)
val View.my_orders_class_name: TextView get() = findViewById(R.id.my_orders_class_name)
val View.my_orders_teacher_name: TextView get() = findViewById(R.id.my_orders_teacher_name)
val View.my_orders_cancel_btn: View get() = findViewById(R.id.my_orders_cancel_btn)
val View.my_orders_for_cancel_text: View get() = findViewById(R.id.my_orders_for_cancel_text)
val View.my_orders_image: ImageView get() = findViewById(R.id.my_orders_image)
val View.my_orders_progress_bar: View get() = findViewById(R.id.my_orders_progress_bar)
