/*
 * Order-confirmation callback: hides the progress bar, hands the entered-club dialog to main only
 * on code 0, then refreshes the view and reloads orders for any code.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.utils.main

internal class EnterClubAfterDismiss(private val fragment: MainScreenFragment, private val chosenClub: Club) : ((Int) -> Unit) {
    override fun invoke(response: Int) {
        fragment.mainActivity?.dismissProgressBar()
        if(response == 0){
            main (EnterClubDialogAction(fragment, chosenClub))
        }

        fragment.rootView?.refreshDrawableState()

        fragment.mainActivity?.mainActivityViewModel?.getOrdersFromList()

    }
}
