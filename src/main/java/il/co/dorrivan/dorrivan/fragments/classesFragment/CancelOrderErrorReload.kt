/*
 * Holds the error number of a failed cancel and the list refresh; a null number, like any other,
 * leaves the list as it is.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

/**
 * Runs after the cancel error dialog. Only error numbers 148 and 126 reload the list.
 */
internal class CancelOrderErrorReload(
    private val errorNumber: Int?,
    private val refreshList: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (errorNumber == 148 || errorNumber == 126) {
            refreshList()
        }
    }
}
