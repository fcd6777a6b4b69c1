package com.draberia.gateway

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Client for the gateway server. One call is one short-lived connection.
 */
class Api(private val server: String, private val token: String?) {

    data class Msg(val id: String, val to: String, val body: String)
    data class Polled(val messages: List<Msg>, val pollMs: Long)
    data class Paired(val token: String, val deviceId: String, val server: String?)

    class PairException(message: String) : Exception(message)

    data class Resp(val code: Int, val json: JSONObject?) {
        val ok get() = code in 200..299
        val error get() = json?.optString("error")?.ifEmpty { null }
    }

    fun call(method: String, path: String, body: JSONObject? = null): Resp {
        val conn = URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 25_000
            conn.useCaches = false
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "DrabeRia-Gateway/${BuildConfig.VERSION_NAME}")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                val data = body.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setFixedLengthStreamingMode(data.size)
                conn.outputStream.use { it.write(data) }
            }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            val json = if (text.isNullOrBlank()) null else try {
                JSONObject(text)
            } catch (_: Exception) {
                null
            }
            return Resp(code, json)
        } finally {
            conn.disconnect()
        }
    }

    /** Returns the queued batch. Throws [UnauthorizedException] when the token is no longer valid. */
    fun poll(): Polled {
        val resp = call("GET", "/api/device/poll")
        if (resp.code == 401) throw UnauthorizedException()
        if (!resp.ok) throw IOException("poll HTTP ${resp.code}${resp.error?.let { ": $it" } ?: ""}")
        val array = resp.json?.optJSONArray("messages")
        val messages = mutableListOf<Msg>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val id = item.optString("id").ifEmpty { continue }
                messages.add(
                    Msg(
                        id = id,
                        to = item.optString("to"),
                        body = item.optString("body"),
                    )
                )
            }
        }
        val serverPollMs = resp.json?.takeIf { it.has("pollMs") }?.optLong("pollMs")
        return Polled(messages, PollMs.clamp(serverPollMs))
    }

    /** Pairs this phone with the server. Throws [PairException] with the server's message on failure. */
    fun pair(
        pairCode: String,
        name: String,
        model: String,
        appVersion: String,
        simCountry: String,
    ): Paired {
        val body = JSONObject()
        body.put("pairCode", pairCode)
        body.put("name", name)
        body.put("model", model)
        body.put("appVersion", appVersion)
        body.put("simCountry", simCountry)
        val resp = call("POST", "/api/device/pair", body)
        if (!resp.ok) {
            throw PairException(resp.error ?: "HTTP ${resp.code}")
        }
        val token = resp.json?.optString("token").orEmpty()
        val deviceId = resp.json?.optString("deviceId").orEmpty()
        if (token.isEmpty()) throw PairException("bad server answer")
        return Paired(
            token = token,
            deviceId = deviceId,
            server = resp.json?.optString("server")?.ifEmpty { null },
        )
    }
}
