package il.co.dorrivan.dorrivan.activities.main

/**
 * Placeholder for a required provider-enabled callback that needs no action.
 */
object OnProviderEnabledEmptyLambda : () -> Unit {
  override fun invoke() {
    // This call back is empty
  }
}
