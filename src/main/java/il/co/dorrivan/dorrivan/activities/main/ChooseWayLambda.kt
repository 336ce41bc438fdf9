/*
 * No-argument callback that forwards each call to the activity's checkIsNeedToChooseWay.
 */
package il.co.dorrivan.dorrivan.activities.main

internal class ChooseWayLambda(private val activity: MainActivity) : () -> Unit {
  override fun invoke() = activity.checkIsNeedToChooseWay()
}
