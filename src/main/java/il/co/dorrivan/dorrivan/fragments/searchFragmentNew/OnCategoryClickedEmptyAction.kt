/*
 * A shared no-argument category callback that does nothing when it is invoked.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

object OnCategoryClickedEmptyAction : () -> Unit {
    override fun invoke() {}
}
