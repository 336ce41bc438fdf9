/*
 * Stand-in for the app's backend (MobileManagementService), which can't be had here. It serves the paths
 * ApiService calls (utils/AppConstants.kt) on 127.0.0.1, takes the JSON bodies the app sends and answers
 * {Error, Message, Data}; the work is done on in-memory state seeded from backend-data.json. Its SMS gateway
 * prints each code ("SMS to <phone>: <code>") and its payment gateway declines unless a test lets it pay.
 * Point the app at it with System.setProperty("dorrivan.api.url", server.baseUrl()).
 */
package stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class BackendServer(private val dataFile: File = defaultDataFile()) {

    private var server: HttpServer? = null
    internal var state = BackendState(Seed.load(dataFile))
        private set

    /** Binds 127.0.0.1 on [port] (0 = a free one) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    val port: Int get() = server?.address?.port ?: -1
    fun baseUrl(): String = "http://127.0.0.1:$port/MobileManagementService/"

    /** Back to the seed data: members, vouchers, orders and settings as the data file has them. */
    @Synchronized fun reset() {
        state = BackendState(Seed.load(dataFile))
    }

    /** The last SMS code the gateway stand-in sent to [phone] and that is still unused, or null. */
    @Synchronized fun lastSmsCode(phone: String): String? = state.smsCodes[normalizePhone(phone)]

    /** The payment gateway stand-in declines every charge unless this is set to true. */
    @Synchronized fun setPaymentApproves(approves: Boolean) {
        state.paymentApproves = approves
    }

    /** The minimum version code Metadata answers; the app (versionCode 351) asks to update when it is higher. */
    var minAndroidVersion: Int
        @Synchronized get() = state.seed.MinAndroidVersion
        @Synchronized set(value) { state.seed.MinAndroidVersion = value }

    /** A member's current record as Login would send it (for tests' checks), or null. */
    @Synchronized fun memberLoginData(phone: String): Map<String, Any?>? =
        state.memberByPhone(phone)?.let { state.loginData(it) }

    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.trimEnd('/').substringAfterLast('/')
        val (code, reply) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = runCatching { JsonParser.parseString(text) }.getOrNull()
                ?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            val endpoint = endpoints[name.lowercase()]
            if (endpoint == null) 404 to Reply(404, "Unknown method $name")
            else synchronized(this) { 200 to state.endpoint(body) }
        } catch (e: Exception) {
            e.printStackTrace()
            500 to Reply(500, "Server error: ${e.message}")
        }
        println("[backend] ${ex.requestMethod} $name -> ${reply.error}")
        val bytes = gson.toJson(reply.toMap()).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun defaultDataFile() = File(System.getProperty("dorrivan.backend.data") ?: "stubs/backend/backend-data.json")

        private fun h(f: BackendState.(JsonObject) -> Reply) = f

        /** Path (as in AppConstants.kt, lower-cased) -> the work it does. */
        private val endpoints: Map<String, BackendState.(JsonObject) -> Reply> = mapOf(
            "metadata" to h { Reply(0, "", mapOf("AndroidMinVersion" to seed.MinAndroidVersion.toString())) },
            "sendsmscode" to BackendState::sendSmsCode,
            "verifysmscode" to BackendState::verifySmsCode,
            "login" to BackendState::login,
            "confirmclienthealthconditionstatement" to BackendState::confirmHealth,
            "confirmclienttermofuseconditionstatement" to BackendState::confirmTerms,
            "createcompanyclient" to BackendState::createCompanyClient,
            "updatecompanyclient" to BackendState::updateCompanyClient,
            "checkvoucher" to BackendState::checkVoucher,
            "getallproductslist" to h { products(it, active = true) },
            "getallusedproductslist" to h { products(it, active = false) },
            "changeclientproduct" to BackendState::changeClientProduct,
            "chargeclientcard" to BackendState::chargeClientCard,
            "getclientwaychoicetypes" to h { Reply(0, "", seed.WayChoiceTypes) },
            "putclientwaychoice" to BackendState::putClientWayChoice,
            "getmobilefulldata" to BackendState::fullData,
            "getclubcategorylist" to h { Reply(0, "", seed.Categories) },
            "getmobileclubsidsbycategory" to BackendState::clubIdsByCategory,
            "getdetailedclubinfobyid" to BackendState::clubInfo,
            "getnews" to h { Reply(0, "", seed.News) },
            "getclienthistorymessages" to BackendState::messages,
            "addremovefavoriteclub" to BackendState::favorite,
            "checkcliententrylimittoclub" to BackendState::checkEntryLimit,
            "clubentry" to BackendState::clubEntry,
            "getclientmonthlimit" to BackendState::monthLimits,
            "getcliententrieshistory" to BackendState::entriesHistory,
            "getordertimerange" to BackendState::orderTimeRange,
            "getclublessonlist" to BackendState::lessonList,
            "cluborder" to BackendState::clubOrder,
            "confirmcluborder" to BackendState::confirmOrder,
            "cancelcluborder" to BackendState::cancelOrder,
            "getcluborders" to BackendState::clubOrders
        )
    }
}

/** Starts the stand-in on its own: `BackendServerKt [port] [data file]`; prints the base URL. */
fun main(args: Array<String>) {
    val server = BackendServer(args.getOrNull(1)?.let { File(it) } ?: BackendServer.defaultDataFile())
    server.start(args.getOrNull(0)?.toIntOrNull() ?: 8765)
    println("Backend stand-in listening: ${server.baseUrl()}")
}
