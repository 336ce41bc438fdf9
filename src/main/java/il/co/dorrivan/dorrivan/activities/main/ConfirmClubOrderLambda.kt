/*
 * Calls success only for result code 0; any other code is ignored.
 */
package il.co.dorrivan.dorrivan.activities.main

internal class ConfirmClubOrderLambda(val success: () -> Unit) : (Int) -> Unit {
  override fun invoke(res: Int) {
    if (res == 0) success()
  }
}
