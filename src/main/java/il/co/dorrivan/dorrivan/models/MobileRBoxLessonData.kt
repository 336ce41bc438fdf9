/*
 * Holds one lesson entry as Gson reads it, each property filled from the JSON key named in its
 * annotation rather than from its own name.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the response leaves null; start and end dates
 * stay unparsed strings, and the key RboxLessonID lands in id.
 */
data class MobileRBoxLessonData(
        @SerializedName("CancelationTime")
        val cancelationTime: Double?,
        @SerializedName("CoachName")
        val coachName: String?,
        @SerializedName("IsCancelAllow")
        val isCancelAllow: Boolean?,
        @SerializedName("IsLessonFull")
        val isLessonFull: Boolean?,
        @SerializedName("IsReadOnly")
        val isReadOnly: Boolean?,
        @SerializedName("IsUserBooked")
        val isUserBooked: Boolean?,
        @SerializedName("LessonEndDate")
        val lessonEndDate: String?,
        @SerializedName("LessonName")
        val lessonName: String?,
        @SerializedName("LessonStartDate")
        val lessonStartDate: String?,
        @SerializedName("RboxLessonID")
        val id: Long?,
        @SerializedName("ClubOrderNum")
        val clubOrderNumber: Int?,
        @SerializedName("SlotsAvailable")
        val slotsAvailable: Int?

)
