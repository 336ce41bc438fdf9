/*
 * A shared no-argument callback that does nothing when it is invoked.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

object CardsBottomSheetEmptyAction : () -> Unit {
    override fun invoke() {}
}
