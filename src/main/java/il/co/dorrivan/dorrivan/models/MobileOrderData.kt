/*
 * Carries one order record mapped from JSON, covering the club, supply date, studio flags, lesson,
 * coach and whether cancelling is allowed.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so a no-argument constructor exists and missing keys keep these
 * values; the three studio flags use lowercase-led keys, which match only exactly as written.
 */
data class MobileOrderData(
    @SerializedName("ID") var id: Int? = 0,
    @SerializedName("ClubID") var clubId: Int? = 0,
    @SerializedName("SupplyDate") var supplyDate: String? = "",

    @SerializedName("IsRbox") var isRbox: Boolean? = false,
    @SerializedName("isStudioFizikal") var isStudioFizikal: Boolean? = false,
    @SerializedName("isStudioRBox") var isStudioRBox: Boolean? = false,
    @SerializedName("isStudioLeap") var isStudioLeap: Boolean? = false,


    @SerializedName("LessonName") var lessonName: String? = "",
    @SerializedName("CoachName") var coachName: String? = "",

    @SerializedName("IsCancelAllow") var isCancelAllow: Boolean? = false,

    @SerializedName("ClubLogo") var clubLogo: String = "",
    @SerializedName("ClubName") var clubName: String = "",
    @SerializedName("Phone") var phone: String = "",
    @SerializedName("Address") var address: String = "",
)
