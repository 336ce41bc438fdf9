/*
 * Callback that receives a boolean result once a voucher check finishes.
 */
package il.co.dorrivan.dorrivan.fragments.notRegistered

interface VoucherCheckCallback {
    fun onVoucherCheckComplete(isValid: Boolean)
}
