/*
 * Retries an order: it shows the progress bar again and reorders with the same timestamp and club,
 * with the card flag false. isApiCallSuccess is passed on unchanged as the completion.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.models.Club

internal class RetryOrderStudioCallback(
    private val activity: MainActivity,
    private val timestamp: Long,
    private val club: Club,
    private val isApiCallSuccess: () -> Unit
) : () -> Unit {
    override fun invoke() {
        activity.showProgressBar()
        activity.orderStudioFromServer(timestamp, club, false, isApiCallSuccess)
    }
}
