/*
 * Binds one MainActivity so that its progress bar can be hidden through a plain no-argument
 * callback.
 */
package il.co.dorrivan.dorrivan.activities.main

/**
 * Callback that hides the activity's progress bar when a request ends.
 */
internal class DismissProgressBarAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() = activity.dismissProgressBar()
}
