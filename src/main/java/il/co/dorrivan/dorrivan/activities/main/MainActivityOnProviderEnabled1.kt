package il.co.dorrivan.dorrivan.activities.main

@Suppress("LocalVariableName", "ClassName", "FunctionName")
object MainActivityOnProviderEnabled1 : () -> Unit {
    /**
     * Empty handler, so an enabled provider triggers no action here.
     */
    override operator fun invoke() {}
}
