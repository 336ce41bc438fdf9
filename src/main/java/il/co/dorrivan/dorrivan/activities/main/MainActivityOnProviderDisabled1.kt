package il.co.dorrivan.dorrivan.activities.main

@Suppress("LocalVariableName", "ClassName", "FunctionName")
object MainActivityOnProviderDisabled1 : () -> Unit {
    /**
     * Empty handler, so a disabled provider triggers no action here.
     */
    override operator fun invoke() {}
}
