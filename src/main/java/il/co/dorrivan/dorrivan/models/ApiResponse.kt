/*
 * Gson envelope holding a reply's Error code, its Message text and its Data as a raw string.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

data class ApiResponse (
    @SerializedName("Error") val error: Int?,
    @SerializedName("Message") val message: String?,
    @SerializedName("Data") val data: String?

)
