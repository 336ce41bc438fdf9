/*
 * A callback holding a message and its fragment; it asks the fragment to fetch categories again
 * only when the message contains a fixed Hebrew phrase.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

internal class CategoriesSuccessAction(
    private val message: String,
    private val fragment: MainScreenFragment
) : () -> Unit {
    override fun invoke() {
        if (message.contains("המנוי בחסימה זמנית")) {
            fragment.getCategories()
        }
    }
}
