package il.co.dorrivan.dorrivan.models

/**
 * The JSON keys must match these property names exactly, since no annotations are used.
 */
data class ClubByCategory(
    var ClubsList: ArrayList<String>,
    var AreasList: ArrayList<String>
)
