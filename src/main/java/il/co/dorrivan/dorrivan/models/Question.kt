/*
 * A question's id and title, with isClicked defaulting to false and isFirstEntry to true.
 */
package il.co.dorrivan.dorrivan.models

data class Question (
    var id: Int,
    var title: String,
    var isClicked: Boolean = false,
    var isFirstEntry: Boolean = true
)
