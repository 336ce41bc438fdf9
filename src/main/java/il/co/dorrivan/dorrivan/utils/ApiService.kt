/*
 * Declares the Retrofit interface for the backend and, in its companion, one shared OkHttp client
 * plus the factory that turns the interface into a working implementation. Callers get an instance
 * from create() and then call an endpoint method. Retrofit writes each POST method's map body as
 * JSON, sends it to the annotated path under the base URL, and parses the reply. Older endpoints
 * return RxJava Observables, while newer ones are suspend functions for coroutines. Every instance
 * shares the one client, so its timeouts, retry policy and logging level apply to every call.
 */
package il.co.dorrivan.dorrivan.utils

import il.co.dorrivan.dorrivan.models.ApiResponse
import io.reactivex.Observable
import java.io.Serializable
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Paths are relative constants from AppConstants.kt, resolved against SERVER_BASE_URL.
 */
interface ApiService {

    /**
     * Companion properties are initialized in declaration order when the companion is first used.
     * Because create() is a function, loggingInterceptor and client are already built by the time
     * it runs, even though they are declared below it.
     */
    companion object {

        private const val SERVER_BASE_URL_DEV = "https://dev-api.example/MobileManagementService/"
        private const val SERVER_BASE_URL_PROD = "https://api.example/MobileManagementService/"
        /**
         * This is chosen once: the system property dorrivan.api.url (the backend stand-in on this
         * machine) when set, else from the compile-time IS_DEV flag. The trailing slash is required so
         * relative paths such as Login resolve beneath MobileManagementService/.
         */
        private val SERVER_BASE_URL = System.getProperty("dorrivan.api.url")
            ?: if (IS_DEV) SERVER_BASE_URL_DEV else SERVER_BASE_URL_PROD

        /**
         * Each call builds a new Retrofit and proxy, but all of them reuse the same client, so
         * repeated calls share one connection pool.
         */
        fun create() : ApiService {
            // Converter order matters because Retrofit asks each factory in turn. Scalars takes
            // String and primitive bodies and replies, and everything else, such as the HashMap
            // bodies and ApiResponse, falls through to Gson.
            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .baseUrl(SERVER_BASE_URL)
                    .build()
                    .create(ApiService::class.java)
        }
        /**
         * Added with addInterceptor, it sees each call once as the app made it, not the retries or
         * redirects OkHttp makes underneath.
         */
        private val loggingInterceptor = HttpLoggingInterceptor().apply {
            // Dev builds log the full headers and bodies of every request and response; production
            // logs only each request line and reply code, never bodies (phones, codes, payment data).
            level = if (IS_DEV) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC
        }

        /**
         * One client serves the whole process, so all requests share its connection pool and
         * dispatcher.
         */
        private val client = OkHttpClient.Builder().apply {
            addInterceptor(loggingInterceptor)
            connectTimeout(3, TimeUnit.MINUTES)
            // Read and write timeouts limit the idle gap between bytes, not the whole call, so a
            // reply that trickles in can take longer than 10 minutes in total.
            readTimeout(10, TimeUnit.MINUTES)
            writeTimeout(10, TimeUnit.MINUTES)
            // Lets OkHttp retry on its own after certain connection problems, such as an
            // unreachable route or a stale pooled connection, before reporting an error.
            retryOnConnectionFailure(true)
        }.build()
    }

    /**
     * This is the only GET endpoint. It sends no body, and Gson reads the reply's JSON object into
     * a String-to-String map.
     */
    @GET(META_DATA)
    @Headers("Content-Type: application/json")
    fun metaData(): Observable<HashMap<String, String>>

    /**
     * With RxJava2CallAdapterFactory.create(), the request runs synchronously on the subscribing
     * thread, so callers choose the thread with subscribeOn. The Observable emits one parsed reply
     * and completes, or errors on a network failure or a non-2xx status.
     */
    @POST(SERVER_SEND_PHONE_NUMBER)
    @Headers("Content-Type: application/json")
    fun sendPhoneNumber(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    /*-------------------------------------
        LOGIN
    *------------------------------------*/
    @POST(SERVER_ROUTE_LOGIN)
    @Headers("Content-Type: application/json")
    fun logIn(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    @POST(GET_DETAILED_CLUB_INFO_BY_ID)
    @Headers("Content-Type: application/json")
    fun getDetailedClubInfo(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    @POST(SERVER_MOBILE_CLUB_IDS_BY_CATEGORIES)
    @Headers("Content-Type: application/json")
    fun getMobileClubsIdsByCategory(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    /**
     * Any values let numbers or booleans reach the server as JSON numbers or booleans rather than
     * quoted strings, because Gson writes each value by its runtime type.
     */
    @POST(SERVER_VERIFY_SMS_CODE)
    @Headers("Content-Type: application/json")
    fun sendCode(@Body body: HashMap<String, Any>): Observable<HashMap<String, String>>

    /**
     * Serializable values let one body mix strings, numbers and lists, each written by Gson
     * according to its runtime type.
     */
    @POST(SERVER_CONFIRM_CLIENT_HEALTH_CON_STA)
    @Headers("Content-Type: application/json")
    fun sendHealthConditions(@Body body: HashMap<String, Serializable>): Observable<HashMap<String, String>>

    @POST(SERVER_CONFIRM_CLIENT_TERMS_OF_USE)
    @Headers("Content-Type: application/json")
    fun sendTerms(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    @POST(SERVER_GET_MOBILE_FULL_CLUBS_DATA)
    @Headers("Content-Type: application/json")
    fun getFullClubData(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    @POST(PUT_CLIENT_WAY_CHOICE)
    @Headers("Content-Type: application/json")
    fun putClientWayChoice(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    @POST(GET_CLIENT_WAY_CHOICE_TYPES)
    @Headers("Content-Type: application/json")
    fun getClientChoiceWayTypes(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    /*-------------------------------------
       POST TASKS
    *------------------------------------*/

    @POST(SERVER_ADD_REMOVE_FAVOURITE_CLUB)
    @Headers("Content-Type: application/json")
    fun sendFavorite(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    @POST(SERVER_GET_MESSAGES)
    @Headers("Content-Type: application/json")
    fun getMessages(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    /**
     * A HashMap<String, Any> reply keeps values as Gson builds them: numbers arrive as Double and
     * nested objects as maps, so callers must cast.
     */
    @POST(CREATE_COMPANY_CLIENT)
    @Headers("Content-Type: application/json")
    fun createCompanyClient(@Body body: HashMap<String, Serializable>): Observable<HashMap<String, Any>>

    @POST(UPDATE_COMPANY_CLIENT)
    @Headers("Content-Type: application/json")
    fun updateCompanyClient(@Body body: HashMap<String, Serializable>): Observable<HashMap<String, Any>>

    @POST(CHECK_VOUCHER)
    @Headers("Content-Type: application/json")
    fun checkVoucher(@Body body: HashMap<String, Serializable>): Observable<HashMap<String, Any>>

    /**
     * This suspend variant returns Response, so a non-2xx status does not throw. Callers must
     * check isSuccessful and may find body() null, while network failures still throw.
     */
    @POST(GET_CLUB_LESSON_LIST)
    @Headers("Content-Type: application/json")
    suspend fun getClubLessonList(@Body body: HashMap<String, String>): Response<ApiResponse>

    @POST(GET_ORDER_TIME_RANGE)
    @Headers("Content-Type: application/json")
    suspend fun getDatesForStudioClass(@Body body: HashMap<String, String>): Response<ApiResponse>

    /**
     * Gson parses this reply straight into the ApiResponse model rather than into a flat map.
     */
    @POST(CLUB_ORDER)
    @Headers("Content-Type: application/json")
    fun orderStudio(@Body body: HashMap<String, String>): Observable<ApiResponse>

    @POST(CHECK_CLIENT_ENTRY_LIMIT_TO_CLUB)
    @Headers("Content-Type: application/json")
    fun checkClientEntryLimitToClub(@Body body: HashMap<String, String>): Observable<ApiResponse>

    @POST(CHARGE_ORDER)
    @Headers("Content-Type: application/json")
    fun chargeOrder(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    @POST(SERVER_VERIFY_ORDER)
    @Headers("Content-Type: application/json")
    fun verifyOrder(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    @POST(CHARGE_CLIENT_CARD)
    @Headers("Content-Type: application/json")
    fun chargeClientCard(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    @POST(GET_ALL_USED_PRODUCTS_LIST)
    @Headers("Content-Type: application/json")
    fun getAllUsedProductsList(@Body body: HashMap<String, Any>): Observable<HashMap<String, String>>

    /*----------------------------------------
        ALL PRODUCTS LIST
    ---------------------------------------*/
    @POST(GET_ALL_PRODUCTS_LIST)
    @Headers("Content-Type: application/json")
    fun getAllProductsList(@Body body: HashMap<String, Any>): Observable<HashMap<String, String>>

    /*----------------------------------------
        CHANGE PRODUCT
    ---------------------------------------*/
    @POST(CHANGE_CLIENT_PRODUCT)
    @Headers("Content-Type: application/json")
    fun changeClientProduct(@Body body: HashMap<String, Any>): Observable<HashMap<String, String>>

    /*-------------------------------------
        UPDATE AND SEND TASKS SUSPENDED
    *------------------------------------*/

    @POST(SERVER_GET_NEWS)
    @Headers("Content-Type: application/json")
    suspend fun getNewsResponse(@Body body: HashMap<String, String>): ApiResponse

    /**
     * This suspend variant returns the body directly, so Retrofit throws HttpException on a
     * non-2xx status and callers need try/catch instead of a status check.
     */
    @POST(SERVER_GET_DETAILED_CLUB_INFO_BY_ID)
    @Headers("Content-Type: application/json")
    suspend fun getSingleClubResponse(@Body body: HashMap<String, String>): ApiResponse

    @POST(CONFIRM_CLUB_ORDER)
    @Headers("Content-Type: application/json")
    suspend fun confirmStudioOrder(@Body body: HashMap<String, String>): Response<ApiResponse>

    @POST(GET_CLUB_ORDERS)
    @Headers("Content-Type: application/json")
    suspend fun getClubOrders(@Body body: HashMap<String, String>): Response<ApiResponse>

    @POST(CANCEL_CLUB_ORDER)
    @Headers("Content-Type: application/json")
    fun cancelStudioOrder(@Body body: HashMap<String, String>): Observable<ApiResponse>

    @POST(SERVER_GET_CLUBS_CATEGORY_LIST)
    @Headers("Content-Type: application/json")
    fun getCategories(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>

    @POST(GET_CLIENT_MONTH_LIMIT)
    @Headers("Content-Type: application/json")
    fun getClientMonthLimit(@Body body: HashMap<String, String>): Observable<ApiResponse>

    @POST(GET_CLIENT_ENTRIES_HISTORY)
    @Headers("Content-Type: application/json")
    fun getClientEntriesHistory(@Body body: HashMap<String, String>): Observable<ApiResponse>

    /**
     * As with the other Observable endpoints, nothing is sent until subscription, and each new
     * subscription sends the request again.
     */
    @POST(SERVER_CLUB_ENTRY)
    @Headers("Content-Type: application/json")
    fun clubEntryFromMain(@Body body: HashMap<String, String>): Observable<HashMap<String, String>>
}
