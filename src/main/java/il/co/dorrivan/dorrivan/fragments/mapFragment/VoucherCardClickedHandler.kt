package il.co.dorrivan.dorrivan.fragments.mapFragment

import il.co.dorrivan.dorrivan.utils.Repository

internal object VoucherCardClickedHandler : (String, String) -> Unit {

    override fun invoke(errorNumber: String, message: String) {
        // Only errorNumber "0" reloads the full product list; any other code is ignored.
        if (errorNumber == "0") {
            // the first parameter of getAllProductsList keeps its default value
            Repository.getAllProductsList(
                clubId = null,
                onSuccess = VoucherCardStringAction,
                onFailure = VoucherCardClickedEmpty
            )
        }
    }
}
