/*
 * Orders messages newest first by parsing each createdDateStr with toMessageDate and comparing b's
 * date against a's.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import il.co.dorrivan.dorrivan.models.Message
import unnamed.toMessageDate

/**
 * Newest first; a null createdDateStr sorts last. Dates are reparsed on every comparison.
 */
internal class MessageNewestFirstComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(b.createdDateStr?.toMessageDate(), a.createdDateStr?.toMessageDate())
}
