/*
 * Orders a studio without the card check. It joins date and time into a timestamp and orders only
 * when the network check passes. Unlike CardCheckRequest it never shows the progress bar itself,
 * but OrderNoNetworkCallback and OrderCompletedCallback both hide it.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.models.Club

import unnamed.fromDateAndHourStringToTimeStamp

internal class OpenConfirmationOrderRequest(
    private val date: String?,
    private val time: String?,
    private val activity: MainActivity,
    private val club: Club,
    private val callback: () -> Unit
) : (() -> Unit) {

    override fun invoke() {
        val timestamp = (date + " " + time).fromDateAndHourStringToTimeStamp()
        if (activity.app.isNetworkAvailable(activity, OrderNoNetworkCallback(activity))) {
            // false is passed as the credit-card flag, so the order never depends on a stored
            // card.
            activity.orderStudioFromServer(
                timestamp, club, false,
                OrderCompletedCallback(
                    callback,
                    activity
                )
            )
        }
    }

}
