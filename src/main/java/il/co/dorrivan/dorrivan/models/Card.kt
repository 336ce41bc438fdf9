/*
 * Card display model; cardType defaults to null and selectCardView to false.
 */
package il.co.dorrivan.dorrivan.models

data class Card(
    val cardNumber: Int?,
    val cardTitle: String,
    val cardMinorTitle: String,
    val isMultiClub: Boolean,
    val cardType: CardType? = null,
    val selectCardView: Boolean = false
)
