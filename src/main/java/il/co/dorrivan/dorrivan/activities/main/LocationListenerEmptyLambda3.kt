package il.co.dorrivan.dorrivan.activities.main

/**
 * Placeholder for a required location listener callback that needs no action.
 */
object LocationListenerEmptyLambda3 : () -> Unit {
  override fun invoke() {
    // This call back is empty
  }
}
