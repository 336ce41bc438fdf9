package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import android.app.Dialog

/**
 * Ignores the Dialog argument and only calls owner.callNumber().
 */
internal class ClickListener10DialogListener(val owner: SingleClubFragment) : (Dialog) -> Unit {
    override fun invoke(it: Dialog) {
        owner.callNumber()
    }
}
