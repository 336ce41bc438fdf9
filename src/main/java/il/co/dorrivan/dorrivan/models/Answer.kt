/*
 * Gson model pairing a nullable numeric ID with a boolean answer.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

data class Answer (

    @SerializedName(value = "ID")var ID: Int? = 0,
    @SerializedName(value = "Answer")var Answer: Boolean? = false

)
