/*
 * Parses a case-insensitive name into one of four product types, or null when nothing matches.
 */
package il.co.dorrivan.dorrivan.utils

import java.util.Locale

enum class ProductType {
    VOUCHER, SUBSCRIPTION, RETAINER, PREPAID;



    companion object {
        /**
         * Uppercases the input with the default locale, so "voucher" matches VOUCHER.
         */
        fun fromString( value: String) = when(value.uppercase(Locale.getDefault())) {
            VOUCHER.name -> VOUCHER
            SUBSCRIPTION.name -> SUBSCRIPTION
            RETAINER.name -> RETAINER
            PREPAID.name -> PREPAID
            else -> null
        }
    }
}
