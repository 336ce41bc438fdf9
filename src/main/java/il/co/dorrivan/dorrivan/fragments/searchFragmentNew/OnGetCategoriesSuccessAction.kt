package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

// Reloads the categories when the message reports a temporarily blocked subscription
class OnGetCategoriesSuccessAction(private val message: String, private val fragment: SearchFragmentNew) : () -> Unit {
    override fun invoke() {
        // Substring match, so surrounding text is allowed; other messages change nothing.
        if (message.contains("המנוי בחסימה זמנית")) {
            fragment.getCategories()
        }
    }
}
