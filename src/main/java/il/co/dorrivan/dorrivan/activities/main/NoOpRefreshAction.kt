package il.co.dorrivan.dorrivan.activities.main

/** Empty action of the clubs refresh. */
internal object NoOpRefreshAction : () -> Unit {
    /**
     * Does nothing; it fills a required action without side effects.
     */
    override fun invoke() = Unit
}
