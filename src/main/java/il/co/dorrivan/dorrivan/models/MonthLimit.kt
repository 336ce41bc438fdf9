/*
 * Holds an entry count, plan limit and limit text read from JSON keys.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable, so it can be written as one object.
 */
data class MonthLimit(
        @SerializedName("ClientEntries")
        val clientEntries: Int?,
        @SerializedName("PlanLimit")
        val planLimit: Int?,
        @SerializedName("LimitText")
        val limitText: String?
): Serializable
