package il.co.dorrivan.dorrivan.fragments.listFragment

import il.co.dorrivan.dorrivan.models.Message
import unnamed.ExtensionsUtils

/**
 * Newest first; a null createdDateStr sorts last. Dates are reparsed on every comparison.
 */
internal class ListFragmentInitMessageAdapter66SortedByDescending<T> : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(b.createdDateStr?.let { ExtensionsUtils.toMessageDate(it) }, a.createdDateStr?.let { ExtensionsUtils.toMessageDate(it) })
}
