// Stand-in for the view accessors the Kotlin Android Extensions plugin generated for layout fragment_search on a Fragment
// (the plugin cannot run with Kotlin 2.x here): only the views the app reads, typed as it uses them, found by id.

package kotlinx.android.synthetic.main.fragment_search

import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.R

/**
 * Throws when the fragment has no view, where the plugin gave null.
 */
val Fragment.edittext_city_tv: EditText get() = requireView().findViewById(R.id.edittext_city_tv)
val Fragment.edittext_gym_tv: EditText get() = requireView().findViewById(R.id.edittext_gym_tv)
val Fragment.expandedList1: RecyclerView? get() = view?.findViewById(R.id.expandedList1)
