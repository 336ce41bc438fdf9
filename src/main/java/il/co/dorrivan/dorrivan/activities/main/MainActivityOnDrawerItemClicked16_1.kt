package il.co.dorrivan.dorrivan.activities.main

@Suppress("LocalVariableName", "ClassName", "FunctionName")
class MainActivityOnDrawerItemClicked16_1(private val activity: MainActivity) : () -> Unit {
    /**
     * Callback whose only effect is hiding the activity's progress bar.
     */
    override operator fun invoke() {
        activity.dismissProgressBar()
    }
}
