/*
 * Holds the Android minimum version string read from the JSON key AndroidMinVersion.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MetaData(
    @SerializedName("AndroidMinVersion")
    var androidMinVersion: String
): Serializable
