/*
 * Same shape as CancelOrderErrorReload but for a failed order; e.g. 148 here reloads nothing, and
 * null never reloads.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

/**
 * Runs after the order error dialog. Only error number 139 reloads the list.
 */
internal class OrderConfirmationErrorReload(
    private val errorNumber: Int?,
    private val refreshList: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (errorNumber == 139) {
            refreshList()
        }
    }
}
