/*
 * Callable that finds the club progress bar inside the given view and hides it, if found.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import android.view.View
import android.widget.ProgressBar

import il.co.dorrivan.dorrivan.R

import unnamed.gone

internal class HideProgressBarAction(val view: View) : () -> Unit {
    override fun invoke() {
        view.findViewById<ProgressBar>(R.id.single_club_progress_bar)?.gone()
    }
}
