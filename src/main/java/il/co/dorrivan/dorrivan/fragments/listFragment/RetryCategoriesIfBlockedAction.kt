/*
 * Runs after a server message and reloads the categories through ListFragment.getCategories only
 * if the message contains the fixed phrase anywhere in its text.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

/**
 * Fetches categories again only when message contains that exact phrase.
 */
internal class RetryCategoriesIfBlockedAction(
  private val message: String,
  private val fragment: ListFragment
) : Function0<Unit> {
  override fun invoke() {
    if (message.contains("המנוי בחסימה זמנית")) {
      fragment.getCategories()
    }
  }
}
