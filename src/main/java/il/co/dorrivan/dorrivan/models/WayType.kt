/*
 * Enumerates the two way types, BASIC and PREMIUM, in that ordinal order.
 */
package il.co.dorrivan.dorrivan.models

enum class WayType {
    BASIC, PREMIUM
}
