/*
 * Callback taking an error number and a message, ignoring both.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

internal object VoucherCardStringAction : (String, String) -> Unit {
    override fun invoke(errorNumber: String, message: String) {}
}
