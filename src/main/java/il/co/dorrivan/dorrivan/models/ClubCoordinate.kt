/*
 * Holds one club location read by Gson from JSON; each field is nullable and defaults to zero or
 * false.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ClubCoordinate(
    @SerializedName("latitude")
    var latitude: Double? = 0.0,

    @SerializedName("longitude")
    var longitude: Double? = 0.0,

    @SerializedName("IsMainCoordinates")
    var isMainCoordinates: Boolean? = false
): Serializable
