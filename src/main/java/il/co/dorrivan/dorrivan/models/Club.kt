/*
 * Club holds one club record whose fields Gson fills from the JSON keys named in each
 * @SerializedName, plus a distance field with no key. It derives a ClubType from its studio flags
 * through the type getter. Every field is a mutable var and most are nullable, so readers must
 * handle null as well as the defaults.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Price and latitude are strings defaulting to "0.0", but longitude defaults to "". Code that
 * turns these into numbers must cope with an empty string as well as null. Because the class is
 * Serializable, ClubCoordinate must also be Serializable for Java serialization of clubCoordinates
 * to succeed.
 */
data class Club(

    @SerializedName("RecordID")
    var recordId: String? = "",
    @SerializedName("Name")
    var name: String? = "",
    @SerializedName("EnName")
    var enName: String? = "",
    @SerializedName("AreaID")
    var areaID: String? = "",
    @SerializedName("AreaName")
    var areaName: String? = "",
    @SerializedName("Address")
    var address: String? = "",
    @SerializedName("Phone")
    var phone: String? = "",
    @SerializedName("IsLimitedToCompanies")
    var isLimitedToCompanies: String? = "",
    @SerializedName("Price")
    var price: String? = "0.0",
    @SerializedName("TerminalID")
    var terminalId: String? = "",
    @SerializedName("BinType")
    var binType: String? = "",
    @SerializedName("latitude")
    var latitude: String? = "0.0",
    @SerializedName("longitude")
    var longitude: String? = "",
    @SerializedName("AreaLatitude")
    var areaLatitude: Double? = 0.0,
    @SerializedName("AreaLongitude")
    var areaLongitude: Double? = 0.0,
    @SerializedName("OrderCancellationTime")
    var orderCancellationTime: Int? = 0,
    @SerializedName("PreOrderAllowTime")
    var preOrderAllowTime: Int? = 0,
    @SerializedName("MaxDistanceFromClub")
    var maxDistanceFromClub: Int? = 0,
    @SerializedName("IsFavorite")
    var isFavorite: Boolean? = false,
    @SerializedName("MobClubLogoPath")
    var mobClubLogoPath: String? = "",
    @SerializedName("IsStudio")
    var isStudio: Boolean? = false,
    @SerializedName("IsStudioRbox")
    var isRBox: Boolean? = false,
    @SerializedName("IsStudioFizikal")
    var isStudioFizikal: Boolean? = false,
    @SerializedName("IsStudioLeap")
    var isStudioLeap: Boolean? = false,
    @SerializedName("IsOrderCancellationAllowed")
    var isOrderCancellationAllowed: Boolean? = false,
    @SerializedName("IsLimitToRechargeCards")
    var IsLimitToRechargeCards: Boolean? = false,
    @SerializedName("IsIgnoreDistanceToClub")
    var isIgnoreDistanceToClub: Boolean? = false,
    @SerializedName("ClubCoordinates")
    var clubCoordinates: List<ClubCoordinate> = emptyList(),
    @SerializedName("IsVenueClub")
    var isVenueClub: Boolean? = false,
    @SerializedName("IsClassSchedule")
    var isClassSchedule: Boolean? = false,

    var distance: Float? = 0.0f

) : Serializable {
    // The first matching flag wins; a null flag counts as false.
    val type: ClubType get() {
        // Flag order sets priority: a club with both isStudioFizikal and isStudio true yields
        // STUDIO_FIZIKAL, and one with isStudio and isRBox true yields STUDIO.
        when {
            isStudioFizikal == true -> return ClubType.STUDIO_FIZIKAL
            isStudio == true -> return ClubType.STUDIO
            isRBox == true -> return ClubType.R_BOX
            // This branch is reached only when the three earlier flags are not true. If none of
            // the four flags is true, the result is STANDARD.
            isStudioLeap == true -> return ClubType.STUDIO_LEAP
            else -> return ClubType.STANDARD
        }
    }
}
