/*
 * Pulls a phone number out of a notification hint, returning null when the hint doesn't look like
 * one.
 */
package com.draberia.gateway

/** Extracts a phone number from a notification hint. */
object NotifSender {

    /**
     * An optional leading +, a digit, then six or more digits, spaces, brackets, hyphens, dots or
     * directional marks.
     */
    private val PHONE = Regex("^[+]?[0-9][0-9 ()\\-.\u200e\u200f\u202a-\u202e]{6,}$")

    /** Returns the digits (and '+') of [hint] if it looks like a phone number, else null. */
    fun phoneIn(hint: String?): String? {
        if (hint == null) return null
        val s = hint.trim()
            .removePrefix("tel:")
            .removePrefix("sms:")
            .removePrefix("smsto:")
        if (!PHONE.matches(s)) return null
        // Keeps only digits and '+', e.g. "tel:+1 (555) 123-4567" becomes "+15551234567"; fewer
        // than seven digits gives null.
        val digits = s.filter { it.isDigit() || it == '+' }
        return digits.takeIf { it.count(Char::isDigit) >= 7 }
    }
}
