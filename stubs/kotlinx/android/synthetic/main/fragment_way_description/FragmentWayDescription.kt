// Stand-in for the view accessors the Kotlin Android Extensions plugin generated for layout fragment_way_description on a Fragment
// (the plugin cannot run with Kotlin 2.x here): only the views the app reads, typed as it uses them, found by id.

package kotlinx.android.synthetic.main.fragment_way_description

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import il.co.dorrivan.dorrivan.R

/**
 * requireView throws when the fragment has no view, and a missing id fails at the read; the plugin
 * gave null in both cases.
 */
val Fragment.my_toolbar: View get() = requireView().findViewById(R.id.my_toolbar)
val Fragment.way_description_scroll_view: ViewGroup get() = requireView().findViewById(R.id.way_description_scroll_view)
val Fragment.way_description_toggle_basic: View get() = requireView().findViewById(R.id.way_description_toggle_basic)
val Fragment.way_description_basic: View get() = requireView().findViewById(R.id.way_description_basic)
val Fragment.basic_icon: View get() = requireView().findViewById(R.id.basic_icon)
val Fragment.way_description_toggle_premium: View get() = requireView().findViewById(R.id.way_description_toggle_premium)
val Fragment.way_description_premium: View get() = requireView().findViewById(R.id.way_description_premium)
val Fragment.premium_icon: View get() = requireView().findViewById(R.id.premium_icon)
val Fragment.way_description_continue: View get() = requireView().findViewById(R.id.way_description_continue)
val Fragment.tv_description_basic: TextView get() = requireView().findViewById(R.id.tv_description_basic)
val Fragment.way_description_hit: TextView get() = requireView().findViewById(R.id.way_description_hit)
