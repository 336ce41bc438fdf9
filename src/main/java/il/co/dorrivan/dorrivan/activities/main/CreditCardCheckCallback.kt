/*
 * Takes the credit-card check result and passes it to orderStudioFromServer along with the
 * prepared timestamp and club. CardOrderCompletedCallback is used as the completion step.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.models.Club

internal class CreditCardCheckCallback(
    private val activity: MainActivity,
    private val timestamp: Long,
    private val club: Club,
    private val callback: () -> Unit
) : ((Boolean) -> Unit) {
    override fun invoke(hasCreditCard: Boolean) {
        activity.orderStudioFromServer(timestamp, club, hasCreditCard,
            CardOrderCompletedCallback(
                callback,
                activity
            )
        )
    }
}
