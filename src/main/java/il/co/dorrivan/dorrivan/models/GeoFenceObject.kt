/*
 * Links a club order number to a point, a maximum distance and an optional day.
 */
package il.co.dorrivan.dorrivan.models

data class GeoFenceObject(
    val clubOrderNum: Int,
    val latitude: Double,
    val longitude: Double,
    val maxDistance: Int,
    val day: String = ""
)
