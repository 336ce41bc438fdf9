package il.co.dorrivan.dorrivan.fragments.mapFragment

import il.co.dorrivan.dorrivan.utils.Repository

internal object VoucherCardClickedHandler : (String, String) -> Unit {

    override fun invoke(code: String, label: String) {
        // Only code "0" reloads the full product list; any other code is ignored.
        if (code == "0") {
            // the first parameter of getAllProductsList keeps its default value
            Repository.getAllProductsList(
                clubId = null,
                onSuccess = VoucherCardStringAction,
                onFailure = VoucherCardClickedEmpty
            )
        }
    }
}
