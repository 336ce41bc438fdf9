package il.co.dorrivan.dorrivan.models

/**
 * Only cardNumber may be null; cardType and selectCardView default to null and false.
 */
data class Card(
    val cardNumber: Int?,
    val title: String,
    val subTitle: String,
    val isActive: Boolean,
    val cardType: CardType? = null,
    val selectCardView: Boolean = false
)
