/*
 * Starts an order that depends on the card check. It shows the progress bar and joins date and
 * time into a timestamp. When the network check passes, it asks the activity whether a credit card
 * exists and hands the answer to CreditCardCheckCallback.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.models.Club

import unnamed.fromDateAndHourStringToTimeStamp

internal class CardCheckRequest(
    private val activity: MainActivity,
    private val date: String?,
    private val time: String?,
    private val isAllowEntry: Boolean,
    private val club: Club,
    private val callback: () -> Unit
) : () -> Unit {

    override fun invoke() {
        activity.showProgressBar()
        // A null date or time becomes the text "null" in the joined string.
        val timestamp = (date + " " + time).fromDateAndHourStringToTimeStamp()
        // CardNoNetworkCallback only hides the progress bar, and the card check runs only when
        // this returns true.
        if (activity.app.isNetworkAvailable(
                activity, CardNoNetworkCallback(
                    activity
                )
            )
        ) {
            activity.checkIfHaveCreditCard(isAllowEntry, CreditCardCheckCallback(activity, timestamp, club, callback))
        }
    }

}
