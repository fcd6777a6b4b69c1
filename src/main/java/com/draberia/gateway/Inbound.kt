/*
 * Drops a reply when its body is blank, Store has no send to its sender, or firstSighting rejects
 * its sender-and-body key; any other reply is trimmed, queued, counted and logged with a masked
 * number.
 */
package com.draberia.gateway

/**
 * Forwards an inbound reply, but only when it comes from a number that was sent to
 * and has not already been forwarded recently.
 *
 * Returns true when the reply was actually forwarded.
 */
object Inbound {
    fun forward(from: String, body: String, at: Long, via: String): Boolean {
        if (body.isBlank() || !Store.wasSentTo(from)) return false
        // The same reply can surface more than once; forward a given (from, body)
        // at most once within the dedup window.
        if (!Store.firstSighting(InboundDedup.key(from, body))) return false
        // The queued body keeps its own spacing and case; only the dedup key is collapsed and
        // lowercased.
        Store.enqueue(OutItem.inbound(from, body.trim(), at))
        Store.bump(Store.Counter.REPLIES)
        Store.log("Reply from ${PhoneNorm.mask(from)} forwarded ($via)")
        return true
    }
}
