/*
 * Keeps the numbers the phone has texted, each with the time of its last send, in a map the caller
 * owns, and turns that map into a JSON string and back so it can be stored.
 */
package com.draberia.gateway

import org.json.JSONObject

/**
 * The sent list: only replies from these numbers are forwarded.
 *
 * Entries expire after [WINDOW_MS], the time send attempts are kept.
 */
object SentList {
    const val WINDOW_MS = 7L * 24 * 60 * 60 * 1000

    /** Records [now] as the last send to [number], pruning expired entries in place. */
    fun record(map: MutableMap<String, Long>, number: String, now: Long) {
        prune(map, now)
        map[number] = now
    }

    fun prune(map: MutableMap<String, Long>, now: Long) {
        map.entries.removeIf { now - it.value > WINDOW_MS }
    }

    fun contains(map: Map<String, Long>, number: String?, now: Long): Boolean {
        val at = map[number ?: return false] ?: return false
        return now - at <= WINDOW_MS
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
                out[k] = o.optLong(k)
            }
        } catch (_: Exception) { /* corrupt → start fresh */ }
        return out
    }
}
