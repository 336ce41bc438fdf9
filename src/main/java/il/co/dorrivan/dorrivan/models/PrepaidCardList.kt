/*
 * Holds one prepaid card or product record. Gson fills the annotated nullable String fields from
 * the backend's JSON keys. The last four properties carry no @SerializedName mapping.
 * isProductActive reads only the backend's cardActive string, while the secondary constructor
 * builds a record locally from a few display values.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * isCardActiveUI has no default value, so every call to the primary constructor must pass it,
 * unlike the other properties.
 */
data class PrepaidCardList(
    @SerializedName("RecordID")
    var recordID: String? = "",

    @SerializedName("CardNumber")
    var cardNumber: String? = "",

    @SerializedName("CardActive")
    var cardActive: String? = "",

    @SerializedName("CardInBlackList")
    var cardInBlackList: String? = "",

    @SerializedName("EmployeeID")
    var employeeID: String? = "",

    @SerializedName("PrimaryCard")
    var primaryCard: String? = "",

    @SerializedName("CardType")
    var cardType: String? = "",

    @SerializedName("CreateDate")
    var createDate: String? = "",

    @SerializedName("InactiveDate")
    var inactiveDate: String? = "",

    @SerializedName("EmployeeDetails")
    var employeeDetails: String? = "",

    @SerializedName("CompanyDetails")
    var companyDetails: String? = "",

    @SerializedName("ClubDetails")
    var clubDetails: String? = "",

    @SerializedName("PrePaidAmount")
    var prePaidAmount: String? = "",

    @SerializedName("PrepaidLeft")
    var prepaidLeft: String? = "",

    @SerializedName("LastPrepaidCharge")
    var lastPrepaidCharge: String? = "",

    @SerializedName("DateUsage")
    var dateUsage: String? = "",

    @SerializedName("SentTwoWeeksNotice")
    var sentTwoWeeksNotice: String? = "",

    @SerializedName("SentTwoMonthsNotice")
    var sentTwoMonthsNotice: String? = "",

    @SerializedName("ExpiredDate")
    var expiredDate: String? = "",

    @SerializedName("LastChargeDate")
    var lastChargeDate: String? = "",

    @SerializedName("TotalAmount")
    var totalAmount: String? = "",

    @SerializedName("ChargedFrom")
    var chargedFrom: String? = "",

    @SerializedName("ProcessType")
    var processType: String? = "",

    @SerializedName("ProcessDate")
    var processDate: String? = "",

    @SerializedName("BINCompanyID")
    var BINCompanyID: String? = "",

    @SerializedName("CardBIN")
    var CardBIN: String? = "",

    var isVoucher: Boolean? = false,

    var isSubscription: Boolean? = false,

    var cardName: String? = "",

    var isCardActiveUI: Boolean

) : Serializable {
    // The backend marks an active product with "0" in CardActive
    fun isProductActive() = cardActive == "0"

    // Arguments are passed by position. barcode goes to cardNumber, productType to cardType,
    // amount to prePaidAmount, expiredDate to expiredDate, productName to cardName and isActive to
    // isCardActiveUI. Every other String field is set to "". Because cardActive is "",
    // isProductActive() returns false for records built here, and their active state is carried
    // only by isCardActiveUI. Reordering the primary constructor's parameters would silently send
    // these values to the wrong fields.
    constructor(
        expiredDate: String?,
        barcode: String?,
        amount: String,
        productType: String,
        isVoucher: Boolean? = false,
        isSubscription: Boolean? = false,
        productName: String? = null,
        isActive: Boolean
    ) : this(
        "",
        barcode,
        "",
        "",
        "",
        "",
        productType,
        "",
        "",
        "",
        "",
        "",
        amount,
        "",
        "",
        "",
        "",
        "",
        expiredDate,
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        isVoucher,
        isSubscription,
        productName,
        isActive
    )
}
