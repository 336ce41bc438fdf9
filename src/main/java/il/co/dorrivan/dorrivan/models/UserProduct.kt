package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One of the member's products (subscription plan or voucher) as GetAllProductsList and
 * GetAllUsedProductsList return them. endDate is "yyyy-MM-dd'T'HH:mm:ss"; a parallelStatus of 2
 * marks a multi-club product.
 */
data class UserProduct(
    @SerializedName("RecordID")
    var recordId: Int? = null,

    @SerializedName("PlanName")
    var planName: String? = null,

    @SerializedName("EndDate")
    var endDate: String? = null,

    @SerializedName("ParallelStatus")
    var parallelStatus: Int? = null,

    @SerializedName("IsVoucher")
    var isVoucher: Boolean? = false,

    @SerializedName("IsSubscription")
    var isSubscription: Boolean? = false,

    @SerializedName("VoucherCardNumber")
    var voucherCardNumber: String? = null,

    @SerializedName("PlanAmount")
    var planAmount: String? = null,

    @SerializedName("Type")
    var type: String? = null
) : Serializable
