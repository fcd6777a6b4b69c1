/*
 * Keeps the outbox as a plain list of OutItem values. merge adds with dedup and a size cap,
 * removeKeys drops acknowledged items, toJson and fromJson persist the list as a JSON array
 * string, and reportBody splits it into the request sent to the server.
 */
package com.draberia.gateway

import org.json.JSONArray
import org.json.JSONObject

// Pure outbox logic — no android.*.
object OutboxLogic {

    /** Hard cap on the number of stored items. */
    const val MAX_ITEMS = 5000

    /** Append [item] unless an existing item carries the same key; past MAX_ITEMS the
     *  oldest items are dropped. */
    fun merge(existing: List<OutItem>, item: OutItem): List<OutItem> {
        // Dedup is a linear scan over up to 5000 keys; a repeat returns the same list unchanged.
        if (existing.any { it.key == item.key }) return existing
        val out = existing + item
        // Example: with 5000 stored, adding one gives 5001, and takeLast keeps the newest 5000 by
        // dropping the first.
        return if (out.size > MAX_ITEMS) out.takeLast(MAX_ITEMS) else out
    }

    /** Remove items whose key the server just acknowledged. */
    fun removeKeys(existing: List<OutItem>, keys: Set<String>): List<OutItem> =
        existing.filter { it.key !in keys }

    fun toJson(items: List<OutItem>): String =
        JSONArray().apply { items.forEach { put(it.toJson()) } }.toString()

    /** Entries that fail to parse are skipped, never fatal. */
    fun fromJson(s: String?): List<OutItem> {
        if (s.isNullOrEmpty()) return emptyList()
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(OutItem::fromJson) }
        } catch (e: Exception) {
            // A malformed array yields an empty list, not an error.
            emptyList()
        }
    }

    /** Build the report request body: `{updates:[...], inbound:[...], health:{...}}`. */
    fun reportBody(items: List<OutItem>, health: JSONObject?): JSONObject {
        val updates = JSONArray()
        val inbound = JSONArray()
        for (it in items) {
            // Any type other than update, including unknown ones, goes into inbound.
            val target = if (it.type == OutItem.TYPE_UPDATE) updates else inbound
            target.put(it.toWire())
        }
        return JSONObject().apply {
            put("updates", updates)
            put("inbound", inbound)
            if (health != null) put("health", health)
        }
    }
}
