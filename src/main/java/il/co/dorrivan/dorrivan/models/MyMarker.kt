/*
 * Holds a place's id, title, address and coordinates, all as strings.
 */
package il.co.dorrivan.dorrivan.models

data class MyMarker(
    var id: String? = "",
    var title: String? = "",
    var lat: String? = "",
    var lon: String? = "",
    var address: String? = ""
)
