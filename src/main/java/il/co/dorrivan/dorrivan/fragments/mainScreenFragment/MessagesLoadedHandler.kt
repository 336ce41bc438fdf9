/*
 * A callback that stores a received message list in the fragment's shared view model and ignores
 * both string arguments.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.Message

internal class MessagesLoadedHandler(private val fragment: MainScreenFragment) : (ArrayList<Message>?, String, String) -> Unit {
    override fun invoke(messages: ArrayList<Message>?, ignored1: String, ignored2: String) {
        // A null list leaves the view model untouched.
        messages?.toList()?.let {
            fragment.sharedViewModel.setMessagesList(messages)
        }
    }
}
