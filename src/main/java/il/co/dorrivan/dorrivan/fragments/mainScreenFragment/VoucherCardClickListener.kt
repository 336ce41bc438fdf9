/*
 * Adapts CardAdapter's click callback to the fragment's onVoucherCardClicked, passing the tapped
 * card.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.Card

internal class VoucherCardClickListener(private val fragment: MainScreenFragment) : ((Card) -> Unit) {
    override fun invoke(card: Card) {
        fragment.onVoucherCardClicked(card)
    }
}
