// Stand-in for org.jetbrains.anko.support.v4.startActivity (Anko, not served here), on the AndroidX Fragment
// the app uses. Written from its callers.
package org.jetbrains.anko.support.v4

import android.app.Activity
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

/** Starts activity [T] from this fragment's activity with the given pairs as intent extras. */
inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)
