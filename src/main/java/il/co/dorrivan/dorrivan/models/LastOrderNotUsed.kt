/*
 * Holds one order record that Gson maps from the annotated JSON keys. All fields are nullable and
 * mutable, and Kotlin construction defaults them to zero or an empty string.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LastOrderNotUsed (
        @SerializedName("OrderID")
        var orderID: Long? = 0,

        @SerializedName("SupplyDate")
        var supplyDate: String? = "",

        @SerializedName("ClubID")
        var clubId: String? = "",

        @SerializedName("ClubName")
        var clubName: String? = "") : Serializable
