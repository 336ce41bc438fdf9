package il.co.dorrivan.dorrivan.activities.main

/**
 * Shared singleton for callers that require a no-argument callback but need nothing done.
 */
object NoOpAction : () -> Unit {
    /**
     * Action with no effect; invoking it changes nothing.
     */
    override fun invoke() {
    }
}
