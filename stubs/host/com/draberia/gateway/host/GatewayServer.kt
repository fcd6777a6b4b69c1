/*
 * Stand-in for the gateway server (a server that commands phones, not rebuilt here): HTTPS on
 * localhost with the key in the keystore that stubs/run makes at start, speaking the three calls
 * Api.kt makes. Lines on standard input: `send <number> <text…>` queues a text, `revoke` makes the
 * token unknown. Everything the phone reports is printed.
 */
package com.draberia.gateway.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object GatewayServer {
    @Volatile private var token: String? = null
    private var nextId = 1
    private val queue = mutableListOf<JSONObject>()

    @JvmStatic
    fun main(args: Array<String>) {
        val code = args[0]
        val port = args.getOrNull(2)?.toInt() ?: 8443
        val keys = KeyStore.getInstance("PKCS12")
        File(args[1]).inputStream().use { keys.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASS)
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/api/device/pair") { ex ->
            val body = read(ex)
            if (body.optString("pairCode") != code) return@createContext answer(ex, 400, JSONObject().put("error", "wrong pair code"))
            token = UUID.randomUUID().toString()
            println("paired: $body")
            answer(ex, 200, JSONObject().put("token", token).put("deviceId", "dev-1").put("server", "https://localhost:$port"))
        }
        server.createContext("/api/device/poll") { ex ->
            if (!authorized(ex)) return@createContext
            val messages = synchronized(queue) { JSONArray(queue).also { queue.clear() } }
            answer(ex, 200, JSONObject().put("messages", messages).put("pollMs", 5000))
        }
        server.createContext("/api/device/report") { ex ->
            if (!authorized(ex)) return@createContext
            val body = read(ex)
            for (key in listOf("updates", "inbound")) {
                val items = body.optJSONArray(key) ?: continue
                for (i in 0 until items.length()) println("$key: ${items.get(i)}")
            }
            body.optJSONObject("health")?.let { println("health: $it") }
            answer(ex, 200, JSONObject().put("ok", true))
        }
        server.start()
        println("gateway server on https://localhost:$port, pair code $code")
        while (true) {
            val line = readLine() ?: break
            val words = line.trim().split(" ", limit = 3)
            when (words[0]) {
                "send" -> synchronized(queue) {
                    val id = "m${nextId++}"
                    queue.add(JSONObject().put("id", id).put("to", words[1]).put("body", words.getOrElse(2) { "" }))
                    println("queued $id")
                }
                "revoke" -> { token = null; println("token revoked") }
                "" -> {}
                else -> println("commands: send <number> <text…> | revoke")
            }
        }
        server.stop(0)
    }

    private fun authorized(ex: HttpExchange): Boolean {
        val given = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token != null && given == token) return true
        answer(ex, 401, JSONObject().put("error", "unknown token"))
        return false
    }

    private fun read(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun answer(ex: HttpExchange, code: Int, json: JSONObject) {
        val data = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }

    private val PASS = "changeit".toCharArray()
}
