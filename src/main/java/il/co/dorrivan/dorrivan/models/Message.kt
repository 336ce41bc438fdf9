/*
 * Holds one message that Gson maps from the annotated JSON keys. It adds an unannotated, mutable
 * read flag that defaults to false.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

data class Message (
        @SerializedName("ID")
        var id: String? = "",
        @SerializedName("MsgID")
        var messageId: String? = "",
        @SerializedName("SmsContent")
        var smsContent: String? = "",
        @SerializedName("CreatedDateStr")
        var createdDateStr: String? = "",
        var read:Boolean = false)
