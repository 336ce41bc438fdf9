/*
 * Resets the posted error message to empty and, for one specific Hebrew message text, reloads the
 * orders list.
 */
package il.co.dorrivan.dorrivan.activities.main

internal class ObserveErrorMessageLambda(private val activity: MainActivity, private val msg: String) : () -> Unit {
  override fun invoke() {
    activity.mainActivityViewModel?.errorMessage?.postValue("")
    if (msg.contains("המנוי בחסימה זמנית")) {
      activity.mainActivityViewModel?.getOrdersFromList()
    }
  }
}
