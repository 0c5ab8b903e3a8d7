/*
 * Portal stand-in: a small replacement for the company's PHP portal (https://<market domain>/api/<endpoint>.php),
 * which cannot be had here, for running and testing the app on this machine. It serves HTTPS on
 * 127.0.0.1 with a self-signed certificate made at start, keeps users, companies, sessions and data
 * in memory (PortalState) and answers only the actions that the app calls, one file per endpoint,
 * plus the invoice PDF download (GET invoice-document.php). This file holds the server, the request
 * envelope and `main`.
 */
package com.valmevia.dir.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

/** A refusal: the HTTP status and `{"ok": false, "error": code, "message": …}`. */
class PortalError(val status: Int, val code: String, message: String) : Exception(message)

/** One endpoint (`auth-api.php`, …): computes the reply fields of an action from the state and the call. */
typealias Endpoint = (Call) -> JSONObject

/** Later issues add their endpoints here. */
val endpoints: Map<String, Endpoint> = mapOf(
    "auth-api.php" to ::authApi,
    "invoice-admin.php" to ::invoiceAdmin,
    "crm-admin.php" to ::crmAdmin,
    "pricelist-admin.php" to ::pricelistAdmin,
    "settings-admin.php" to ::settingsAdmin,
    "support-screenshot-admin.php" to ::supportScreenshotAdmin,
    "workspace-admin.php" to ::workspaceAdmin,
    "service-admin.php" to ::serviceAdmin,
    "bank-admin.php" to ::bankAdmin,
    "purchase-admin.php" to ::purchaseAdmin,
    "received-invoice-admin.php" to ::receivedInvoiceAdmin,
    "received-local-source-admin.php" to ::receivedLocalSourceAdmin,
    "mobile-invoice-scan" to ::scanRelay,
    "report-admin.php" to ::reportAdmin,
    "stock-admin.php" to ::stockAdmin,
    "production-admin.php" to ::productionAdmin,
)

/** GET downloads: endpoint → (call with the query as its body, query) → content type and bytes. */
val downloads: Map<String, (Call, Map<String, String>) -> Pair<String, ByteArray>> = mapOf(
    "report-admin.php" to ::reportExport,
    "export-admin.php" to ::exportAdmin,
)

/** One JSON request: its body, the session named by the `dir_session` cookie and the `X-Dir-Org` company. */
class Call(val state: PortalState, val body: JSONObject, val token: String?, private val orgHeader: Long?) {
    val action: String = body.optString("action")
    /** Set by `login`; sent back as `Set-Cookie: dir_session=…`. */
    var newToken: String? = null

    fun session(): Session = token?.let { state.sessions[it] }?.takeIf { it.user.active }
        ?: throw PortalError(401, "unauthenticated", "Prijava ni veljavna. Prijavite se znova.")

    fun user(): User = session().user

    /** The company the request acts for: `X-Dir-Org` (else the session's), which must be one of the user's companies. */
    fun company(): Company {
        val user = user()
        val id = orgHeader ?: session().companyId ?: throw PortalError(403, "no_org", "Najprej izberite podjetje.")
        return state.companies.firstOrNull { it.id == id && user.id in it.members }
            ?: throw PortalError(403, "forbidden", "Nimate dostopa do tega podjetja.")
    }

    /** Whether the user's role in [company] holds [capability]. */
    fun can(company: Company, capability: String) = capability in company.capabilities(company.members.getValue(user().id))

    /** The company, once the user's role there holds [capability]. */
    fun company(capability: String): Company = company().also {
        if (!can(it, capability)) throw PortalError(403, "forbidden", "Za to dejanje nimate pravic.")
    }

    fun unknownAction(): Nothing = throw PortalError(400, "unknown_action", "Neznano dejanje: $action")
}

class PortalServer private constructor(private val server: HttpsServer, val state: PortalState) {
    val port: Int get() = server.address.port
    /** The value of `dir.portal.host`: the port is left out on 443, as public document URLs have none. */
    val host: String get() = if (port == 443) "localhost" else "localhost:$port"
    val trustStore: File get() = certificate

    /** Points this JVM's HTTPS and the app's DirMarket at the stand-in (before the first HTTPS connection). */
    fun setSystemProperties() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("dir.portal.host", host)
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var reply: JSONObject
        var token: String? = null
        if (exchange.requestURI.path == "/api/invoice-document.php" && exchange.requestMethod == "GET") return sendDocument(exchange)
        if (exchange.requestMethod == "GET") downloads[exchange.requestURI.path.removePrefix("/api/")]?.let { return sendDocument(exchange, it) }
        try {
            val endpoint = endpoints[exchange.requestURI.path.removePrefix("/api/")]
                ?: throw PortalError(404, "not_found", "Neznan naslov.")
            if (exchange.requestMethod != "POST") throw PortalError(405, "method_not_allowed", "Dovoljen je le POST.")
            val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val body = try {
                if (contentType.startsWith("multipart/form-data")) multipartBody(contentType, exchange.requestBody.readBytes())
                else JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            } catch (e: JSONException) {
                throw PortalError(400, "invalid_json", "Zahteva ni veljaven JSON.")
            }
            val call = Call(state, body, cookie(exchange), org(exchange))
            reply = synchronized(state) { endpoint(call) }.put("ok", true)
            token = call.newToken
        } catch (e: PortalError) {
            status = e.status
            reply = JSONObject().put("ok", false).put("error", e.code).put("message", e.message)
        } catch (e: JSONException) {
            status = 400
            reply = JSONObject().put("ok", false).put("error", "invalid_request").put("message", e.message)
        } catch (e: Exception) {
            status = 500
            reply = JSONObject().put("ok", false).put("error", "server_error").put("message", e.toString())
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        token?.let { exchange.responseHeaders.add("Set-Cookie", "dir_session=$it; Path=/; Secure; HttpOnly; SameSite=Lax") }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun cookie(exchange: HttpExchange) = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim() }.firstOrNull { it.startsWith("dir_session=") }?.substringAfter('=')

    private fun org(exchange: HttpExchange) = exchange.requestHeaders.getFirst("X-Dir-Org")?.let {
        it.toLongOrNull() ?: throw PortalError(400, "invalid_org", "Neveljavno podjetje.")
    }

    /** The PDF with the session cookie and company of a JSON call; a refusal is JSON as there. */
    private fun sendDocument(
        exchange: HttpExchange,
        produce: (Call, Map<String, String>) -> Pair<String, ByteArray> = { call, query -> "application/pdf" to invoiceDocument(call, query) },
    ) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        var status = 200
        var type: String
        val bytes = try {
            synchronized(state) { produce(Call(state, JSONObject(query), cookie(exchange), org(exchange)), query) }.also { type = it.first }.second
        } catch (e: PortalError) {
            status = e.status
            type = "application/json; charset=utf-8"
            JSONObject().put("ok", false).put("error", e.code).put("message", e.message).toString().toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val PASSWORD = "dir-portal"

        /**
         * One certificate per JVM: the default SSLContext reads the trust store only once. Its path
         * is kept in a system property, as each Robolectric sandbox loads this class anew.
         */
        private val certificate: File by lazy {
            System.getProperty("dir.portal.certificate")?.let(::File)?.takeIf { it.exists() }?.let { return@lazy it }
            val file = File(Files.createTempDirectory("dir-portal").toFile(), "portal.p12")
            System.setProperty("dir.portal.certificate", file.path)
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "portal", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $output" }
            file.parentFile.deleteOnExit() // deleted in reverse order: the file first
            file.deleteOnExit()
            file
        }

        /** Starts the stand-in with the seed data on 127.0.0.1:[port] (443 by default; 0 picks a free port). */
        fun start(port: Int = 443, state: PortalState = PortalState.seeded()): PortalServer {
            val keys = KeyStore.getInstance("PKCS12")
            certificate.inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            managers.init(keys, PASSWORD.toCharArray())
            val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
            // Builds the TLS engine's tables now, with the JDK's providers: started before Robolectric
            // puts Conscrypt first (a test's @BeforeClass), they could no longer be built at the first request.
            tls.createSSLEngine()
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            server.httpsConfigurator = HttpsConfigurator(tls)
            // Requests are answered side by side, as the portal does: one slow exchange (a TLS handshake
            // that waits for its client) holds up no other. Calls still change the state one at a time.
            server.executor = Executors.newCachedThreadPool { Thread(it, "portal-stand-in").apply { isDaemon = true } }
            return PortalServer(server, state).also { portal ->
                server.createContext("/api/") { portal.handle(it) }
                server.createContext("/app/") { appUpdates(it, state) }
                server.createContext("/v1/responses") { ExtractionProvider.handle(it) }
                server.start()
            }
        }
    }
}

/** Starts the stand-in: `main [port]`; prints where it listens and the settings the app's JVM needs. */
fun main(args: Array<String>) {
    val portal = PortalServer.start(args.firstOrNull()?.toInt() ?: 443)
    portal.setSystemProperties()
    println("Portal stand-in: https://${portal.host}/api/ (truststore ${portal.trustStore}, PKCS12)")
    println("App JVM: " + listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType", "dir.portal.host")
        .joinToString(" ") { "-D$it=${System.getProperty(it)}" })
    println("Seed login: ${PortalState.SEED_EMAIL} / ${PortalState.SEED_PASSWORD}")
    Thread.currentThread().join()
}
