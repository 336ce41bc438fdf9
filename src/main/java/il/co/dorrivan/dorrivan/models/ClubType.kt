/*
 * Enumerates five fixed club types, with ordinals in declaration order.
 */
package il.co.dorrivan.dorrivan.models

enum class ClubType {
    STANDARD,
    STUDIO,
    R_BOX,
    STUDIO_FIZIKAL,
    STUDIO_LEAP
}
