// Stand-in for the view accessors the Kotlin Android Extensions plugin generated for layout fragment_map on a Fragment (null before the view exists)
// (the plugin cannot run with Kotlin 2.x here): only the views the app reads, typed as it uses them, found by id.

package kotlinx.android.synthetic.main.fragment_map

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R

/**
 * Looks the view up on every read, where the plugin cached it until the fragment's view was
 * destroyed.
 */
val Fragment.map_recycler: RecyclerView? get() = view?.findViewById(R.id.map_recycler)
val Fragment.list_icon: View? get() = view?.findViewById(R.id.list_icon)
val Fragment.search_button: View? get() = view?.findViewById(R.id.search_button)
val Fragment.navigation_btn_map: ImageView? get() = view?.findViewById(R.id.navigation_btn_map)
val Fragment.back_btn_map: View? get() = view?.findViewById(R.id.back_btn_map)
val Fragment.filter_icon: View? get() = view?.findViewById(R.id.filter_icon)
