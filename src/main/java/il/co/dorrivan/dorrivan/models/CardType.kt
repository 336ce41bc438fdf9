/*
 * Enumerates the four card kinds a Card may carry in cardType.
 */
package il.co.dorrivan.dorrivan.models

enum class CardType {
    SUBSCRIPTION,
    PREPAID,
    RETAINER,
    VOUCHER
}
