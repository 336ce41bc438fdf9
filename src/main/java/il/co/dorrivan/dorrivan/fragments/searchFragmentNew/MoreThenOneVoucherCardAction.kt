/*
 * Forwards each clicked Card unchanged to the fragment's onVoucherCardClicked, so it can be passed
 * where a card callback is expected.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import il.co.dorrivan.dorrivan.models.Card

class MoreThenOneVoucherCardAction(private val fragment : SearchFragmentNew): (Card) -> Unit{
    override fun invoke(card: Card) {
        fragment.onVoucherCardClicked(card)
    }
}
