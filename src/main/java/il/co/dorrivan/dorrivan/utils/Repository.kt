/*
 * Wraps the app's server calls. Each method builds a request map, calls ApiService, and either
 * hands the reply to callbacks or, for suspend methods, returns it to the caller. The Rx methods
 * subscribe on the IO scheduler and observe on the main thread, so callbacks may touch views.
 * Their failure callbacks run when the request itself fails; a reply with a non-zero Error still
 * reaches the success callback unless a method says otherwise. Several replies are also written
 * into UserSingleton (login data, member id, clubs, products), so callers should wait for the
 * callback before reading those fields.
 */
package il.co.dorrivan.dorrivan.utils

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.models.ApiResponse
import il.co.dorrivan.dorrivan.models.Category
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.ClubByCategory
import il.co.dorrivan.dorrivan.models.ClubData
import il.co.dorrivan.dorrivan.models.HistoryEntry
import il.co.dorrivan.dorrivan.models.LoginData
import il.co.dorrivan.dorrivan.models.MetaData
import il.co.dorrivan.dorrivan.models.MobileClientWayChoiceDataType
import il.co.dorrivan.dorrivan.models.MobileOrderData
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.models.MonthLimit
import il.co.dorrivan.dorrivan.models.UserProduct
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.util.TreeMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * The app's data layer over ApiService. Every request carries the member's ID, Phone and Token
 * (as MainActivityViewModel's direct calls do); replies carry Error, Message and Data, where Data
 * is JSON that Gson parses into the models. What later screens read is kept in UserSingleton.
 * Callbacks run on the main thread; the first String of a reply callback is the Error code ("0" is
 * success), the second the Message, each passed on as text ("null" when the key is missing).
 */
object Repository {

    /**
     * A getter, so App.instance is read on every use rather than captured when the object is
     * created.
     */
    val app: App get() = App.instance

    /**
     * Also a getter: each request reaches apiService through the current App instance.
     */
    private val api get() = app.apiService

    /**
     * One Gson instance shared by every parse in this object.
     */
    private val gson = Gson()

    /**
     * Builds a new map on every call, so a method can add ClubID, OrderID and the like without
     * affecting other requests. The values are read from UserSingleton and app.token at that
     * moment.
     */
    private fun userParams() = hashMapOf(
        "ID" to UserSingleton.recordId,
        "Phone" to UserSingleton.userPhone,
        "Token" to app.token
    )

    /**
     * Reified so the TypeToken keeps the full generic type, such as ArrayList<LoginData>, which
     * Gson needs to build list elements of the right class. A null json gives null without calling
     * Gson.
     */
    private inline fun <reified T> fromJson(json: String?): T? =
        json?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }

    // Replies typed HashMap<String, Any> hold Gson's Doubles for numbers: 0.0 is passed on as "0".
    private fun codeOf(value: Any?): String = if (value is Number) value.toInt().toString() else value.toString()

    // Data of a HashMap<String, Any> reply is a JSON object (or a string holding one).
    private fun dataMapOf(result: HashMap<String, Any>): Map<*, *>? =
        result["Data"] as? Map<*, *> ?: fromJson<Map<String, Any>>(result["Data"] as? String)

    /*-------------------------------------
        METADATA / LOGIN
    *------------------------------------*/

    /**
     * Hands success the minimum version code the server accepts (Data's AndroidMinVersion, as Int),
     * the Error code and the Message.
     */
    fun metaData(success: (Any?, String, String) -> Unit, failure: () -> Unit) {
        api.metaData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val metaData = fromJson<MetaData>(result["Data"])
                // toIntOrNull gives null when AndroidMinVersion is missing or not a whole number,
                // for example "12a".
                success(metaData?.androidMinVersion?.toIntOrNull(), result["Error"].toString(), result["Message"].toString())
            }, {
                Log.e("Repository", "metaData failed: ${it.localizedMessage}")
                // Only a failed request lands here; a reply with a non-zero Error still goes to
                // success.
                failure()
            })
    }

    /**
     * Logs in with the saved member id; Data holds the member's LoginData (a one-item list), kept in
     * UserSingleton.userLoginData. When the server's minimum Android version (AndroidVer) is newer
     * than this app's, onForceUpdate runs instead of onSuccess.
     */
    fun login(onSuccess: (String, String) -> Unit, onFailure: () -> Unit, onForceUpdate: () -> Unit) {
        // Unlike userParams, login sends MemberID rather than ID, plus the PlayerID kept in
        // UserSingleton.
        val hashMap = hashMapOf(
            "Phone" to UserSingleton.userPhone,
            "MemberID" to UserSingleton.userMemberId,
            "Token" to app.token,
            "PlayerID" to UserSingleton.oneSignalPlayerId
        )
        api.logIn(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                fromJson<ArrayList<LoginData>>(result["Data"])?.firstOrNull()?.let {
                    // Replaced only when Data parses to a non-empty list; otherwise the earlier
                    // login data stays, and the version check below reads that.
                    UserSingleton.userLoginData = it
                }
                val androidVer = UserSingleton.userLoginData?.androidVer
                // The update is forced only on Error "0" with a non-blank AndroidVer and
                // checkVersion returning -1. Every other case, failures included, goes to
                // onSuccess with the code.
                if (result["Error"] == "0" && !androidVer.isNullOrBlank() && app.checkVersion(androidVer) == -1) {
                    onForceUpdate()
                } else {
                    onSuccess(result["Error"].toString(), result["Message"].toString())
                }
            }, {
                Log.e("Repository", "login failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /**
     * Sends the SMS code (isNewUser: the fixed code of a client just registered in the app); on
     * success Data holds the member id, kept in UserSingleton.userMemberId.
     */
    fun verifyRecievedCode(isNewUser: Boolean, code: String, onFailure: () -> Unit, onSuccess: (String, String) -> Unit) {
        // Typed Any because IsNewUser is a Boolean among String values.
        val hashMap = hashMapOf<String, Any>(
            "Phone" to UserSingleton.userPhone,
            "Code" to code,
            "IsNewUser" to isNewUser,
            "Token" to app.token,
            "PlayerID" to UserSingleton.oneSignalPlayerId
        )
        api.sendCode(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result["Error"] == "0") {
                    // Data is stored as sent, and only on "0"; a missing Data leaves the previous
                    // member id.
                    result["Data"]?.let { UserSingleton.userMemberId = it }
                }
                // Called for every Error code, so callers decide on "0" themselves.
                onSuccess(result["Error"].toString(), result["Message"].toString())
            }, {
                Log.e("Repository", "verifyRecievedCode failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /**
     * No endpoint takes a not-registered member's name, email and card number (ApiService has none,
     * and NotRegisterNumberV2Fragment registers through CreateCompanyClient/UpdateCompanyClient), so
     * this reports failure.
     */
    fun sendNotRegisteredUser(firstName: String, lastName: String, email: String, cardNumber: String,
                              onError: () -> Unit, onSuccess: (String, String) -> Unit) {
        Log.e("Repository", "sendNotRegisteredUser: no endpoint for not-registered users")
        // No request is sent, and onSuccess is never called.
        onError()
    }

    /*-------------------------------------
        VOUCHERS / COMPANY CLIENTS
    *------------------------------------*/

    /**
     * success gets a map with companyId (Int) and isPaymentRequired (Boolean) from Data, the Error
     * code and the Message.
     */
    fun checkVoucher(phone: String = UserSingleton.userPhone, listVoucherCode: ArrayList<String>,
                     onSuccess: (Any?, String, String) -> Unit, onFailure: () -> Unit) {
        // This endpoint takes lowercase phone and listVoucherCode keys and none of userParams' ID,
        // Phone or Token; the map is Serializable-typed so the list fits as one value.
        val hashMap = hashMapOf<String, Serializable>(
            "phone" to phone,
            "listVoucherCode" to listVoucherCode
        )
        api.checkVoucher(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val data = dataMapOf(result)
                // Gson gives numbers as Doubles, so companyId goes through Number: 42.0 becomes
                // 42. A missing or wrongly typed value becomes null rather than throwing.
                val voucher = mapOf(
                    "companyId" to (data?.get("companyId") as? Number)?.toInt(),
                    "isPaymentRequired" to data?.get("isPaymentRequired") as? Boolean
                )
                // codeOf turns Gson's 0.0 into "0", so callers can compare with "0" as they do
                // elsewhere.
                onSuccess(voucher, codeOf(result["Error"]), result["Message"].toString())
            }, {
                Log.e("Repository", "checkVoucher failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /**
     * success gets the new client id (Data, as Int), the Error code and the Message.
     */
    fun createCompanyClient(phone: String, companyId: Int, onSuccess: (Any?, String, String) -> Unit, onFailure: () -> Unit) {
        // Same lowercase keys as checkVoucher, and no userParams.
        val hashMap = hashMapOf<String, Serializable>(
            "phone" to phone,
            "companyId" to companyId
        )
        api.createCompanyClient(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val data = result["Data"]
                // Data may arrive as a number or as text: 42.0 and "42" both give 42, while "abc"
                // gives null.
                val clientId = if (data is Number) data.toInt() else data?.toString()?.toIntOrNull()
                onSuccess(clientId, codeOf(result["Error"]), result["Message"].toString())
            }, {
                Log.e("Repository", "createCompanyClient failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /**
     * Sends the caller's profile map as is; success gets the Error code and the Message.
     */
    fun updateCompanyClient(data: Map<String, Any>, onSuccess: (String, String) -> Unit, onFailure: () -> Unit) {
        val hashMap = HashMap<String, Serializable>()
        // Each value is cast to Serializable; a value that isn't one throws ClassCastException
        // here, before any request is made.
        data.forEach { (key, value) -> hashMap[key] = value as Serializable }
        api.updateCompanyClient(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onSuccess(codeOf(result["Error"]), result["Message"].toString())
            }, {
                Log.e("Repository", "updateCompanyClient failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /*-------------------------------------
        HEALTH / TERMS STATEMENTS
    *------------------------------------*/

    /**
     * Sends the 13 answers (question number to yes/no). A failed call reaches onResult as
     * (null, null).
     */
    fun sendHealthStatement(answers: TreeMap<Int, Boolean>, onResult: (String?, String?) -> Unit) {
        // Copying userParams into a Serializable-typed map lets the TreeMap go in as one value.
        // TreeMap keeps the answers in question-number order, which Gson follows when it writes a
        // map.
        val hashMap = HashMap<String, Serializable>(userParams())
        hashMap["Answers"] = answers
        api.sendHealthConditions(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onResult(result["Error"].toString(), result["Message"].toString())
            }, {
                Log.e("Repository", "sendHealthStatement failed: ${it.localizedMessage}")
                // Both values null tells the caller that the request failed, as opposed to a reply
                // carrying an Error code.
                onResult(null, null)
            })
    }

    fun sendTermsStatement(onFailure: () -> Unit, onSuccess: (String, String) -> Unit) {
        // Sends only ID, Phone and Token; accepting the terms adds no fields.
        api.sendTerms(userParams())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onSuccess(result["Error"].toString(), result["Message"].toString())
            }, {
                Log.e("Repository", "sendTermsStatement failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /*-------------------------------------
        CLUBS
    *------------------------------------*/

    /**
     * Loads the clubs, voucher clubs and cities into UserSingleton.clubsData. Without force, clubs
     * already loaded are kept and success runs at once with "0".
     */
    fun getFullClubData(force: Boolean, success: (String, String) -> Unit, failure: () -> Unit) {
        // Example: a second call with force false finds clubsData set and returns ("0", "") at
        // once, without a request.
        if (!force && UserSingleton.clubsData != null) {
            success("0", "")
            return
        }
        api.getFullClubData(userParams())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result["Error"] == "0") {
                    // clubsData changes only on "0" with parsable Data, so a failed refresh keeps
                    // the clubs already loaded.
                    fromJson<ClubData>(result["Data"])?.let { UserSingleton.clubsData = it }
                }
                success(result["Error"].toString(), result["Message"].toString())
            }, {
                Log.e("Repository", "getFullClubData failed: ${it.localizedMessage}")
                failure()
            })
    }

    fun getCategories(onSuccess: (String, String, ArrayList<Category>?) -> Unit, onFailure: () -> Unit) {
        // Data is parsed whatever the Error code, so the list may be null and the caller checks
        // the code first.
        api.getCategories(userParams())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onSuccess(result["Error"].toString(), result["Message"].toString(), fromJson<ArrayList<Category>>(result["Data"]))
            }, {
                Log.e("Repository", "getCategories failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /**
     * subCategoryId "0" asks for the whole category.
     */
    fun getMobileClubsIdsByCategory(categoryId: String, subCategoryId: String,
                                    onSuccess: (String, String, ClubByCategory?) -> Unit, onFailure: () -> Unit) {
        val hashMap = userParams()
        // Both ids go as text, and since the map comes fresh from userParams these keys reach only
        // this request.
        hashMap["CategoryID"] = categoryId
        hashMap["SubCategoryID"] = subCategoryId
        api.getMobileClubsIdsByCategory(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onSuccess(result["Error"].toString(), result["Message"].toString(), fromJson<ClubByCategory>(result["Data"]))
            }, {
                Log.e("Repository", "getMobileClubsIdsByCategory failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /**
     * addOrRemove is "1" to add the club to the favorites and "0" to remove it; success gets the
     * Error code and the club id.
     */
    fun sendFavorite(clubId: String, addOrRemove: String, success: (String, String) -> Unit, failure: () -> Unit = {}) {
        val hashMap = userParams()
        hashMap["ClubID"] = clubId
        hashMap["AddOrRemove"] = addOrRemove
        // success gets the clubId passed in, not the reply's Message, so the caller can match the
        // code to its club. failure defaults to doing nothing, so a caller that passes none hears
        // nothing when the request fails.
        api.sendFavorite(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                success(result["Error"].toString(), clubId)
            }, {
                Log.e("Repository", "sendFavorite failed: ${it.localizedMessage}")
                failure()
            })
    }

    /**
     * Because this returns ApiResponse directly, Retrofit throws HttpException for a non-2xx reply
     * and IOException for a network failure, both into the caller's coroutine.
     */
    suspend fun getNews(): ApiResponse = api.getNewsResponse(userParams())

    suspend fun getSingleClubData(clubId: String): ApiResponse {
        val hashMap = userParams()
        hashMap["ClubID"] = clubId
        return api.getSingleClubResponse(hashMap)
    }

    /**
     * Because this returns Response, a non-2xx reply comes back for the caller to check rather
     * than being thrown; network failures still throw.
     */
    suspend fun getDatesForStudioClass(clubId: String): Response<ApiResponse> {
        val hashMap = userParams()
        hashMap["ClubID"] = clubId
        return api.getDatesForStudioClass(hashMap)
    }

    /**
     * Same request shape as getDatesForStudioClass, sent to a different endpoint.
     */
    suspend fun getClubLessonList(clubId: String): Response<ApiResponse> {
        val hashMap = userParams()
        hashMap["ClubID"] = clubId
        return api.getClubLessonList(hashMap)
    }

    /*-------------------------------------
        PRODUCTS
    *------------------------------------*/

    /**
     * Loads the member's products (isActive false: the used ones). With a club id, the products
     * valid at that club fill containsSelectedClubList (subscriptions) and
     * containsSelectedVoucherList (vouchers) with their counts; without one, the active products
     * fill userProductListData and userVoucherListData.
     */
    fun getAllProductsList(isActive: Boolean = true, clubId: Int? = null,
                           onSuccess: (String, String) -> Unit, onFailure: () -> Unit) {
        // Copied into a HashMap<String, Any> so that ClubID can go in as an Int.
        val hashMap = HashMap<String, Any>(userParams())
        // ClubID is sent only when a club is given, and its presence is also what picks the
        // club-specific branch below.
        clubId?.let { hashMap["ClubID"] = it }
        (if (isActive) api.getAllProductsList(hashMap) else api.getAllUsedProductsList(hashMap))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result["Error"] == "0") {
                    // Missing Data becomes an empty list, so the lists below are cleared rather
                    // than left null.
                    val products = fromJson<ArrayList<UserProduct>>(result["Data"]) ?: arrayListOf()
                    when {
                        // Tested first, so a used-products call stores into
                        // usedUserProductListData even when a clubId was given.
                        !isActive -> UserSingleton.usedUserProductListData = products
                        clubId != null -> UserSingleton.apply {
                            // A null isVoucher counts as a subscription, since only true moves a
                            // product into the voucher list.
                            containsSelectedClubList = products.filter { it.isVoucher != true }
                            containsSelectedVoucherList = products.filter { it.isVoucher == true }
                            numOfSubsWithSameClub = containsSelectedClubList?.size ?: 0
                            numOfVouchersWithSameClub = containsSelectedVoucherList?.size ?: 0
                            // The first voucher valid at the club becomes the active one; with
                            // none, userActiveVoucher is set to null.
                            userActiveVoucher = containsSelectedVoucherList?.firstOrNull()
                        }
                        else -> UserSingleton.apply {
                            // userProductListData keeps every product, vouchers included; the
                            // voucher list is a filtered copy of it.
                            userProductListData = products
                            userVoucherListData = products.filter { it.isVoucher == true }
                            numOfVouchers = userVoucherListData?.size ?: 0
                        }
                    }
                }
                // Runs for every Error code; on a non-zero code nothing in UserSingleton has
                // changed.
                onSuccess(result["Error"].toString(), result["Message"].toString())
            }, {
                Log.e("Repository", "getAllProductsList failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /**
     * Makes the product (its RecordID) the one entries are charged to; checkEntryLimits is true
     * for a voucher and false for a subscription.
     */
    fun changeClientProduct(checkEntryLimits: Boolean, cardNumber: Int, success: (String, String) -> Unit, error: () -> Unit) {
        val hashMap = HashMap<String, Any>(userParams())
        hashMap["ProductID"] = cardNumber
        hashMap["IsVoucher"] = checkEntryLimits
        // On "0" for a voucher, the reply handler looks the product up by recordId in
        // containsSelectedVoucherList, or in userVoucherListData only when that list is null. An
        // empty list is still searched, and a miss leaves userActiveVoucher as it was.
        api.changeClientProduct(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result["Error"] == "0" && checkEntryLimits) {
                    (UserSingleton.containsSelectedVoucherList ?: UserSingleton.userVoucherListData)
                        ?.find { it.recordId == cardNumber }?.let { UserSingleton.userActiveVoucher = it }
                }
                success(result["Error"].toString(), result["Message"].toString())
            }, {
                Log.e("Repository", "changeClientProduct failed: ${it.localizedMessage}")
                error()
            })
    }

    /**
     * Tops up the prepaid card by amount from the card on file; success gets Data, the Error code
     * and the Message.
     */
    fun chargeClientCard(amount: String, onSuccess: (String?, String, String) -> Unit, onFailure: () -> Unit) {
        val hashMap = userParams()
        hashMap["Amount"] = amount
        // onSuccess gets its arguments in the order Error (the raw value, null when missing),
        // Message, then Data as text.
        api.chargeClientCard(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onSuccess(result["Error"], result["Message"].toString(), result["Data"].toString())
            }, {
                Log.e("Repository", "chargeClientCard failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /*-------------------------------------
        ENTRY LIMITS / ORDERS
    *------------------------------------*/

    private class EntryLimit(
        @SerializedName("IsAllowEntry") val isAllowEntry: Boolean?,
        @SerializedName("IsUnlimited") val isUnlimited: Boolean?
    )

    /**
     * Asks whether the member may still enter (or order at dateTime) the club. Data holds
     * IsAllowEntry and IsUnlimited (no monthly limit applies); the Message is the text to show. A non-zero Error hands
     * its Message to onError.
     */
    fun checkClientEntryLimits(clubId: String, dateTime: String? = null,
                               checkEntryLimitSuccess: (Boolean, String, Boolean) -> Unit, onError: (String) -> Unit) {
        val hashMap = userParams()
        hashMap["ClubID"] = clubId
        /**
         * A missing dateTime is sent as an empty string, and IsSubscriptionOrder goes as "true" or
         * "false".
         */
        hashMap["DateTime"] = dateTime.orEmpty()
        hashMap["IsSubscriptionOrder"] = UserSingleton.isSubscriptionOrder.toString()
        api.checkClientEntryLimitToClub(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.error == 0) {
                    // A null IsAllowEntry or IsUnlimited, or missing Data, counts as false.
                    val limit = fromJson<EntryLimit>(response.data)
                    checkEntryLimitSuccess(limit?.isAllowEntry == true, response.message.orEmpty(), limit?.isUnlimited == true)
                } else {
                    // A non-zero Error and a failed request both reach onError. The failure path
                    // passes the exception's message, or "" when it has none.
                    onError(response.message.orEmpty())
                }
            }, {
                Log.e("Repository", "checkClientEntryLimits failed: ${it.localizedMessage}")
                onError(it.localizedMessage.orEmpty())
            })
    }

    /**
     * Orders the club (or the lesson) for timestampFromDate (ms); resultCallback gets the Error
     * code and the Message.
     */
    fun clubOrder(club: Club, lessonObject: MobileRBoxLessonData? = null, timestampFromDate: Long,
                  isOnlyCheckWithoutTransaction: Boolean = false,
                  failureCallback: () -> Unit, resultCallback: (Int?, String?) -> Unit) {
        // CardNumber comes from the stored login data and is empty when there is none.
        val hashMap = userParams()
        hashMap["CardNumber"] = UserSingleton.userLoginData?.cardNumber.orEmpty()
        hashMap["ClubID"] = club.recordId.orEmpty()
        // LessonID is empty for a plain club order.
        hashMap["LessonID"] = lessonObject?.id?.toString().orEmpty()
        // Sent as the decimal digits of the milliseconds value.
        hashMap["OrderDate"] = timestampFromDate.toString()
        hashMap["IsOnlyCheckWithoutTransaction"] = isOnlyCheckWithoutTransaction.toString()
        hashMap["IsSubscriptionOrder"] = UserSingleton.isSubscriptionOrder.toString()
        api.orderStudio(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                // A booked order comes back with the member's login data, whose ClubOrderNum names the new order.
                if (response.error == 0) fromJson<ArrayList<LoginData>>(response.data)?.firstOrNull()?.let { UserSingleton.userLoginData = it }
                // resultCallback runs for every reply, with the Error as a number and a Message
                // that may be null.
                resultCallback(response.error, response.message)
            }, {
                Log.e("Repository", "clubOrder failed: ${it.localizedMessage}")
                failureCallback()
            })
    }

    /**
     * Confirms the member came to the ordered class; callback gets the Error code.
     */
    fun performOrderConfirmationRequest(orderId: Int, callback: (Int) -> Unit) {
        val hashMap = userParams()
        hashMap["OrderID"] = orderId.toString()
        // Runs in a new main-thread scope; Retrofit's suspend call does its network work off the
        // main thread, so callback still runs on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = api.confirmStudioOrder(hashMap)
                // callback runs only when the reply has a body carrying an Error; an empty body or
                // an exception leaves it uncalled.
                response.body()?.error?.let { callback(it) }
            } catch (e: Exception) {
                Log.e("Repository", "performOrderConfirmationRequest failed: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Cancels the order (by the order, or by its id); onResponse gets the Error code and the
     * Message.
     */
    fun cancelOrder(order: MobileOrderData? = null, mobileOrderDataId: Int? = order?.id,
                    onFailure: () -> Unit, onResponse: (Int?, String?) -> Unit) {
        val hashMap = userParams()
        // With neither an order nor an id given, the text "null" is sent as OrderID.
        hashMap["OrderID"] = mobileOrderDataId.toString()
        api.cancelStudioOrder(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response.error, response.message)
            }, {
                Log.e("Repository", "cancelOrder failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /**
     * As with getDatesForStudioClass, the caller checks the Response and catches network failures.
     */
    suspend fun getMyOrders(): Response<ApiResponse> = api.getClubOrders(userParams())

    /*-------------------------------------
        HISTORY
    *------------------------------------*/

    /**
     * A non-zero Error counts as a failure; success never gets null.
     */
    fun getLimits(onSuccess: (List<MonthLimit>?) -> Unit, onFailure: () -> Unit) {
        // The reply is typed, so error is compared with the number 0 rather than the text "0".
        api.getClientMonthLimit(userParams())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.error == 0) onSuccess(fromJson<ArrayList<MonthLimit>>(response.data) ?: arrayListOf())
                else onFailure()
            }, {
                Log.e("Repository", "getLimits failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /**
     * A non-zero Error counts as a failure; success never gets null.
     */
    fun getHistoryOrders(onSuccess: (List<HistoryEntry>?) -> Unit, onFailure: () -> Unit) {
        api.getClientEntriesHistory(userParams())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.error == 0) onSuccess(fromJson<ArrayList<HistoryEntry>>(response.data) ?: arrayListOf())
                else onFailure()
            }, {
                Log.e("Repository", "getHistoryOrders failed: ${it.localizedMessage}")
                onFailure()
            })
    }

    /*-------------------------------------
        WAY CHOICE
    *------------------------------------*/

    fun getClientChoiceWayTypes(success: (ArrayList<MobileClientWayChoiceDataType>?, String, String) -> Unit, failure: () -> Unit) {
        // Data is parsed whatever the Error code, so the list can be null and the caller checks
        // the code.
        api.getClientChoiceWayTypes(userParams())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                success(fromJson<ArrayList<MobileClientWayChoiceDataType>>(result["Data"]), result["Error"].toString(), result["Message"].toString())
            }, {
                Log.e("Repository", "getClientChoiceWayTypes failed: ${it.localizedMessage}")
                failure()
            })
    }

    /**
     * Sends the chosen way and the signed agreement (a base64 PDF).
     */
    fun putClientWayChoice(wayId: Int, typeId: Int, pdfBase64: String, onSuccess: (String, String) -> Unit, onFailure: () -> Unit) {
        val hashMap = userParams()
        // Both ids are sent as text, alongside ID, Phone and Token, and the whole PDF travels in
        // this one request.
        hashMap["WayID"] = wayId.toString()
        hashMap["ClientWayChoiceTypeID"] = typeId.toString()
        hashMap["PdfFile"] = pdfBase64
        api.putClientWayChoice(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onSuccess(result["Error"].toString(), result["Message"].toString())
            }, {
                Log.e("Repository", "putClientWayChoice failed: ${it.localizedMessage}")
                onFailure()
            })
    }
}
