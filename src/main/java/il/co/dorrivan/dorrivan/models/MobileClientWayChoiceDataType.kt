/*
 * Describes one way-choice record that Gson maps from capitalised JSON keys, and Serializable lets
 * Java serialization write it whole.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and the
 * nullable fields stay null when absent.
 */
data class MobileClientWayChoiceDataType (
    @SerializedName("RecordID")
    var recordId : Int? = null,
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("Description")
    var description: String = "",
    @SerializedName("IsAllowOrders")
    var isAllowsOrders : Boolean? = null,
    @SerializedName("ClientAgreementTypeID")
    var clientAgreementTypeID : Int? = null
): Serializable
