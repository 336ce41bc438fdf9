/*
 * Empties the category, city and club text fields, in that order, through SearchFragmentNew.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

class ClearSearchTextsAction(private val fragment : SearchFragmentNew): () -> Unit {
    override fun invoke() {
        fragment.clearCategoriText()
        fragment.clearCityText()
        fragment.clearClubText()
    }
}
