/*
 * Posts an error message to the main view model, if one exists, and sets holder.canAction so the
 * row accepts taps again.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import il.co.dorrivan.dorrivan.activities.main.MainActivity

class ErrorMessageHandler(
    private val mainActivity: MainActivity,
    private val holder: ClassesAdapter.ClassesViewHolder
) : (String) -> Unit {

    override fun invoke(message: String) {
        mainActivity.mainActivityViewModel?.errorMessage?.postValue(message)
        holder.canAction = true
    }
}
