/*
 * Holds one entry record that Gson maps from the annotated JSON keys. All five fields are
 * nullable, mutable strings that default to empty when built from Kotlin, and the class is
 * Serializable.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LastUserEntry (
        @SerializedName("ClubID")
        var clubId: String? = "",
        @SerializedName("ClubName")
        var clubName: String? = "",
        @SerializedName("TerminalID")
        var terminalId: String? = "",
        @SerializedName("EntryDate")
        var entryDate: String? = "",
        @SerializedName("BinType")
        var binType: String? = "") : Serializable
