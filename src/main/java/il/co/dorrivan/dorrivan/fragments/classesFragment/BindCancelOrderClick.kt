/*
 * Click handler for a lesson row that opens the cancellation dialog on the row's view holder,
 * handing it the activity, club and list-refresh callback. The clicked View itself is not used.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.view.View
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData

internal class BindCancelOrderClick(
    private val item: MobileRBoxLessonData,
    private val holder: ClassesAdapter.ClassesViewHolder,
    private val mainActivity: MainActivity,
    private val club: Club,
    private val refreshList: () -> Unit
) : (View) -> Unit {
    override fun invoke(view: View) {
        // A lesson with no club order number has no order to cancel, so the click does nothing.
        item.clubOrderNumber?.let { clubOrderNumber ->
            holder.showOrderCancellationDialog(
                mainActivity,
                clubOrderNumber,
                club,
                refreshList
            )
        }
    }
}
