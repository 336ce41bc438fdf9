/*
 * Gson model of a city whose latitude and longitude arrive as strings.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

/**
 * distance has no SerializedName, so Gson matches it by its field name.
 */
data class City(

    @SerializedName("RecordID")
    var recordId: String? = "",

    @SerializedName("Name")
    var name: String? = "",

    @SerializedName("AreaLatitude")
    var areaLatitude: String? = "",

    @SerializedName("AreaLongitude")
    var areaLongitude: String? = "",

    var distance: Float? = 0f

)
