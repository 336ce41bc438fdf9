// Stand-in for the view accessors the Kotlin Android Extensions plugin generated for layout fragment_search on a View
// (the plugin cannot run with Kotlin 2.x here): only the views the app reads, typed as it uses them, found by id.

package kotlinx.android.synthetic.main.fragment_search.view

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R
import net.cachapa.expandablelayout.ExpandableLayout

/**
 * A missing id fails at the read in these non-null getters, where the plugin's platform types let
 * null reach the caller.
 */
val View.include2: View get() = findViewById(R.id.include2)
val View.search_view: View? get() = findViewById(R.id.search_view)
val View.city_dropdown: ExpandableLayout? get() = findViewById(R.id.city_dropdown)
val View.club_dropdown: ExpandableLayout? get() = findViewById(R.id.club_dropdown)
val View.category_dropdown: ExpandableLayout? get() = findViewById(R.id.category_dropdown)
val View.edittext_city_tv: EditText get() = findViewById(R.id.edittext_city_tv)
val View.edittext_gym_tv: EditText get() = findViewById(R.id.edittext_gym_tv)
val View.edittext_categories: EditText? get() = findViewById(R.id.edittext_categories)
val View.edittext_city_tv_container: View? get() = findViewById(R.id.edittext_city_tv_container)
val View.edittext_gym_tv_container: View? get() = findViewById(R.id.edittext_gym_tv_container)
val View.edittext_categories_tv_container: View? get() = findViewById(R.id.edittext_categories_tv_container)
val View.choose_category_button: View? get() = findViewById(R.id.choose_category_button)
val View.navigation_btn: View get() = findViewById(R.id.navigation_btn)
val View.back_btn: View get() = findViewById(R.id.back_btn)
val View.toolbar_tv: TextView? get() = findViewById(R.id.toolbar_tv)
val View.expandedList1: RecyclerView? get() = findViewById(R.id.expandedList1)
val View.categories_arrow: View? get() = findViewById(R.id.categories_arrow)
val View.city_icon_no_perms: View? get() = findViewById(R.id.city_icon_no_perms)
val View.city_icon: View? get() = findViewById(R.id.city_icon)
val View.gym_icon: View? get() = findViewById(R.id.gym_icon)
val View.city_rv: RecyclerView? get() = findViewById(R.id.city_rv)
val View.club_rv: RecyclerView? get() = findViewById(R.id.club_rv)
val View.toast_message: TextView? get() = findViewById(R.id.toast_message)
