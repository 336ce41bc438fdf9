package il.co.dorrivan.dorrivan.activities.main

object ShowErrorDialog1 : () -> Unit {
    /**
     * Action with no effect; invoking it changes nothing.
     */
    override fun invoke() {
    }
}
