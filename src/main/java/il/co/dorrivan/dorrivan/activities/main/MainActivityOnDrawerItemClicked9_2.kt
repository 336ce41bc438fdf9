package il.co.dorrivan.dorrivan.activities.main

@Suppress("LocalVariableName", "ClassName", "FunctionName")
class MainActivityOnDrawerItemClicked9_2(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        // Callback whose only effect is hiding the activity's progress bar.
        activity.dismissProgressBar()
    }
}
