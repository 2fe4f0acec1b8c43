// Plumbing for the stand-ins of the servers the SDKs call (they are not to be had here): one HTTPS
// listener on 127.0.0.1 per port, handing each request to the handler registered for its host name.
// The test JVM maps the SDKs' host names to loopback (-Djdk.net.hosts.file=build/hosts) and trusts
// the self-signed certificate that build/resources.sh makes (-Djavax.net.ssl.trustStore).
package stubserver

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubHttps {
    private val servers = HashMap<Int, HttpsServer>()
    private val handlers = ConcurrentHashMap<String, HttpHandler>()

    /** Serves [host]:[port] with [handler] from now on (replacing an earlier handler). */
    @Synchronized
    fun serve(host: String, port: Int, handler: HttpHandler) {
        handlers["$host:$port"] = handler
        servers.getOrPut(port) { start(port) }
    }

    private fun start(port: Int): HttpsServer {
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.tls.keystore", "target/stub-tls.p12")).use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':') ?: ""
            val handler = handlers["$host:$port"]
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            } else {
                handler.handle(exchange)
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return server
    }
}
