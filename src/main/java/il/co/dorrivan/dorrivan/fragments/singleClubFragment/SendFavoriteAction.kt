/*
 * Two-string callback that drops the result and passes the error number, the owner's club id and
 * the favorite ref's value at call time to onSendFavoriteSuccess.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import android.view.View

import kotlin.jvm.internal.Ref

internal class SendFavoriteAction(
        val owner: SingleClubFragment,
        val view: View,
        val favorite: Ref.ObjectRef<String>)
    : (String, String) -> Unit {
    override fun invoke(errorNumber: String, result: String) {
        owner.onSendFavoriteSuccess(view = view, errorNumber = errorNumber, clubId = owner.clubId, addOrRemove = favorite.element)
    }
}
