/*
 * Builds sender-and-body keys for reply deduplication, records their first-seen times in a map the
 * caller owns, and turns that map into a JSON string and back so it can be stored.
 */
package com.draberia.gateway

import org.json.JSONObject
import java.util.Locale

/**
 * Duplicate suppression for inbound replies.
 *
 * Key = sender + body, whitespace-collapsed and case-folded.
 * Entries expire after [WINDOW_MS].
 */
object InboundDedup {
    const val WINDOW_MS = 30L * 60L * 1000L

    fun key(from: String, body: String): String {
        // Runs of whitespace become one space, so "Hi  THERE\n" and "hi there" share a key; the
        // sender is used exactly as given.
        val norm = body.trim().replace(Regex("\\s+"), " ").lowercase(Locale.ROOT)
        return "$from|$norm"
    }

    /**
     * True when [key] was already seen within [WINDOW_MS] of [now] (caller should
     * drop it). Otherwise records [now] for [key] and returns false. Prunes expired
     * entries in place so the map can't grow without bound.
     */
    fun seen(map: MutableMap<String, Long>, key: String, now: Long): Boolean {
        // An entry exactly WINDOW_MS old is kept, and a repeat does not refresh its time, so the
        // window runs from the first sighting.
        map.entries.removeIf { now - it.value > WINDOW_MS }
        if (map.containsKey(key)) return true
        map[key] = now
        return false
    }

    fun toJson(map: Map<String, Long>): String {
        val o = JSONObject()
        for ((k, v) in map) o.put(k, v)
        return o.toString()
    }

    fun fromJson(s: String?): MutableMap<String, Long> {
        val out = LinkedHashMap<String, Long>()
        if (s.isNullOrBlank()) return out
        try {
            val o = JSONObject(s)
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                // optLong returns 0 for a non-numeric value, so such an entry is pruned by the
                // next seen call.
                out[k] = o.optLong(k)
            }
        } catch (_: Exception) { /* corrupt → start fresh */ }
        return out
    }
}
