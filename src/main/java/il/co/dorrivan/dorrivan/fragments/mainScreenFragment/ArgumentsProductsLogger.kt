/*
 * A two-string callback that writes the user's product list data and voucher count to the info
 * log, reading both from UserSingleton at call time.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.util.Log
import il.co.dorrivan.dorrivan.utils.UserSingleton

internal object ArgumentsProductsLogger : (String?, String?) -> Unit {
    /**
     * The error number and message arguments are never used.
     */
    override fun invoke(errorNumber: String?, message: String?) {
        Log.i(":::shouldGetAllProducts", "userProductListData = \n" + UserSingleton.userProductListData)
        Log.i(":::shouldGetAllProducts", "numOfVouchers = \n" + UserSingleton.numOfVouchers)
    }
}
