package il.co.dorrivan.dorrivan

import com.sun.net.httpserver.HttpServer
import il.co.dorrivan.dorrivan.utils.ApiService
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress

class ApiServiceTest {
    @Test
    fun metaDataReachesTheServerTheSettingNames() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var path = ""
        server.createContext("/") { exchange ->
            path = exchange.requestURI.path
            val body = """{"AndroidVer":"351"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            System.setProperty("dorrivan.api.url", "http://127.0.0.1:${server.address.port}/MobileManagementService/")
            val reply = ApiService.create().metaData().blockingFirst()
            assertEquals("/MobileManagementService/Metadata", path)
            assertEquals("351", reply["AndroidVer"])
        } finally {
            server.stop(0)
        }
    }
}
