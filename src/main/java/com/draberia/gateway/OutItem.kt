/*
 * Models one queued outbound event, either an order status update or a customer reply, built
 * through the two companion factories. toJson and fromJson round-trip it for storage, key gives
 * the identity used to drop duplicates, and toWire produces the smaller per-item object placed in
 * a report.
 */
package com.draberia.gateway

import org.json.JSONObject

// One outbound event waiting to be delivered to the server.
// Two types: a status ack (`update`) for an order, or an `inbound` customer reply.
data class OutItem(
    val type: String,          // TYPE_UPDATE | TYPE_INBOUND
    val at: Long,
    val id: String? = null,    // order id      (update)
    val state: String? = null, // ack-state name (update)
    val error: String? = null, // send error detail (update, failed)
    val from: String? = null,  // customer E.164 (inbound)
    val body: String? = null   // customer message (inbound)
) {
    companion object {
        const val TYPE_UPDATE = "update"
        const val TYPE_INBOUND = "inbound"

        fun update(id: String, state: String, at: Long, error: String? = null) =
            OutItem(TYPE_UPDATE, at, id = id, state = state, error = error)

        fun inbound(from: String, body: String, at: Long) =
            OutItem(TYPE_INBOUND, at, from = from, body = body)

        /**
         * Returns null rather than throwing when type or at is missing or unconvertible; optString
         * gives an empty string for absent keys, so absent id, state, error and from come back as
         * null, while body keeps an empty string when its key is present.
         */
        fun fromJson(o: JSONObject): OutItem? = try {
            OutItem(
                type = o.getString("type"),
                at = o.getLong("at"),
                id = o.optString("id").takeIf { it.isNotEmpty() },
                state = o.optString("state").takeIf { it.isNotEmpty() },
                error = o.optString("error").takeIf { it.isNotEmpty() },
                from = o.optString("from").takeIf { it.isNotEmpty() },
                body = if (o.has("body")) o.getString("body") else null
            )
        } catch (e: Exception) {
            null
        }
    }

    /** Dedup identity. Updates key on id+state; inbound keys on from+at+body. */
    val key: String
        get() = if (type == TYPE_UPDATE) "u|$id|$state"
                else "i|$from|$at|${body?.hashCode()}"

    /**
     * Null fields are omitted, which fromJson reads back as null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        put("at", at)
        id?.let { put("id", it) }
        state?.let { put("state", it) }
        error?.let { put("error", it) }
        from?.let { put("from", it) }
        body?.let { put("body", it) }
    }

    /** Wire shape used in the report request body. */
    fun toWire(): JSONObject = if (type == TYPE_UPDATE) JSONObject().apply {
        // Updates leave out from and body, and inbound items leave out id, state and error.
        put("id", id)
        put("state", state)
        error?.let { put("error", it) }
        put("at", at)
    } else JSONObject().apply {
        put("from", from)
        put("body", body)
        put("at", at)
    }
}
