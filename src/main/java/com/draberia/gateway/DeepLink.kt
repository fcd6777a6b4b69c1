package com.draberia.gateway

import java.net.URI
import java.net.URLDecoder

/**
 * Parses a pair code and optional server from a pair link or from typed input.
 * Anything not squeaky clean is rejected, never corrected.
 */
object DeepLink {

    private val CODE = Regex("^[0-9]{6}$")

    /**
     * Accepts a pair link with a six-digit code and an optional server. A link without a server
     * is still valid. A server that fails [normalizeServer] is dropped, not trusted.
     */
    fun parse(uri: String?): PairLink? {
        val raw = uri?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val parsed = try {
            URI(raw)
        } catch (_: Exception) {
            return null
        }
        if (!parsed.scheme.equals("draberia", ignoreCase = true)) return null
        if (!parsed.host.equals("pair", ignoreCase = true)) return null
        val params = parseQuery(parsed.rawQuery)
        val code = params["code"]?.trim().orEmpty()
        if (!CODE.matches(code)) return null
        val server = params["server"]?.let { normalizeServer(it) }
        return PairLink(code = code, server = server)
    }

    /**
     * What the owner typed on the pairing screen: either the link itself or just the six-digit
     * code. Everything unrecognizable → null.
     */
    fun parseUserInput(input: String?): PairLink? {
        val raw = input?.trim().orEmpty()
        if (raw.startsWith("draberia:", ignoreCase = true)) return parse(raw)
        val digits = raw.filterNot { it.isWhitespace() || it == '-' }
        if (!CODE.matches(digits)) return null
        return PairLink(code = digits, server = null)
    }

    /**
     * Accept only https with a non-blank host and no query or fragment.
     */
    fun normalizeServer(input: String?): String? {
        val raw = input?.trim()?.trimEnd('/') ?: return null
        if (!raw.startsWith("https://", ignoreCase = true)) return null
        val uri = try {
            URI(raw)
        } catch (_: Exception) {
            return null
        }
        if (uri.host.isNullOrBlank()) return null
        if (!uri.rawQuery.isNullOrEmpty() || !uri.rawFragment.isNullOrEmpty()) return null
        return raw
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val map = mutableMapOf<String, String>()
        for (pair in raw.split('&')) {
            if (pair.isEmpty()) continue
            val idx = pair.indexOf('=')
            val k = if (idx >= 0) pair.substring(0, idx) else pair
            val v = if (idx >= 0) pair.substring(idx + 1) else ""
            try {
                map[URLDecoder.decode(k, "UTF-8")] =
                    URLDecoder.decode(v, "UTF-8")
            } catch (_: Exception) {
                // Malformed encoding: the field is ignored, the rest of the link survives.
            }
        }
        return map
    }
}
