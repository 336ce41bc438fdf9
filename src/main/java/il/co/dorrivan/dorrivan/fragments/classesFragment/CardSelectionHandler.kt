/*
 * Handles a chosen card as a (Card) -> Unit callback: it stores in UserSingleton whether the order
 * uses a subscription, shows the progress bar, then opens one of three holder screens.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.models.Card
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.utils.UserSingleton

class CardSelectionHandler(
    private val mainActivity: MainActivity,
    private val holder: ClassesAdapter.ClassesViewHolder,
    private val item: MobileRBoxLessonData,
    private val club: Club,
    private val refreshList: () -> Unit
) : (Card) -> Unit {

    override fun invoke(card: Card) {
        // The checks below read this flag back, so it must be set first; for example, a multi-club
        // card with numOfSubsWithSameClub of 2 opens the subscriptions sheet.
        UserSingleton.isSubscriptionOrder = card.isMultiClub
        mainActivity.showProgressBar()
        if (UserSingleton.isSubscriptionOrder && UserSingleton.numOfSubsWithSameClub > 1) {
            holder.showSubsBottomSheet(mainActivity, item, club, refreshList)
        } else if (!UserSingleton.isSubscriptionOrder && UserSingleton.numOfVouchersWithSameClub > 1) {
            holder.showVouchersBottomSheet(mainActivity, item, club, refreshList)
        } else {
            holder.showOrderConfirmationDialog(mainActivity, item, club, refreshList)
        }
    }
}
