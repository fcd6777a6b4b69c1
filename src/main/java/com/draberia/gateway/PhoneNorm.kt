/*
 * Turns raw phone strings into canonical E.164 or null. normalize rejects empty or lettered input
 * and keeps only digits. It then picks a form from a leading plus, a 00 prefix or Israeli local
 * shapes, repairs an Israeli trunk zero, and checks the E.164 regex before trying the injected
 * platform fallback. mask shortens a number for display.
 */
package com.draberia.gateway

import java.util.Locale

// E.164 normalization for phone numbers, both for outbound orders and for filing
// inbound replies. The result must be canonical E.164 — never country-code-less
// local digits.
//
// No android.* imports: a region-specific fallback can be injected as `platform`.
object PhoneNorm {
    // E.164: '+', CC starting non-zero, total digits 7..15.
    private val E164 = Regex("^\\+[1-9][0-9]{6,14}\$")

    fun isE164(s: String?): Boolean = s != null && E164.matches(s)

    /**
     * Normalize a phone number to canonical E.164.
     *
     * @param countryIso ISO-3166 default region, or null where unknown. Israel is
     *   handled here; other regions rely on the platform fallback or yield null.
     * @param platform optional fallback `(raw, iso) -> E.164?` for region-specific
     *   shapes this object does not handle.
     * @return canonical E.164, or null when nothing valid can be derived.
     */
    fun normalize(raw: String?, countryIso: String?, platform: ((String, String) -> String?)? = null): String? {
        val s = raw?.trim().orEmpty()
        val iso = countryIso?.trim()?.uppercase().orEmpty()
        if (s.isEmpty()) return null
        // Strings containing letters are not dialable.
        if (s.any { it.isLetter() }) return null
        val d = s.filter { it.isDigit() }
        if (d.isEmpty()) return null

        // Example: "+972 050-123-4567" gives digits 9720501234567, the plus branch gives
        // +9720501234567, and the trunk-zero fix turns it into +972501234567.
        var out: String? = when {
            s.startsWith("+") -> "+$d"
            d.startsWith("00") -> "+${d.drop(2)}"
            iso == "IL" -> israeliLocal(d)
            else -> null
        }
        // Israeli trunk-zero: a stray 0 after the country code ("+9720...") is dropped.
        out = out?.let { fixIsraeliTrunkZero(it) }
        if (isE164(out)) return out

        // Fallback ONLY when we actually had a country to aim it at.
        if (platform != null && iso.isNotEmpty()) {
            // A throwing or non-E.164 platform result counts as no result.
            val p = runCatching { platform(s, iso) }.getOrNull()
            if (isE164(p)) return p
        }
        return null
    }

    private fun israeliLocal(d: String): String? = when {
        d.startsWith("972") && d.length in 11..13 -> "+$d"   // "9725XXXXXXXX"
        // Example: "0501234567" (10 digits) becomes +972501234567.
        d.startsWith("0") && d.length in 9..10 -> "+972" + d.drop(1)  // "05XXXXXXXX"
        else -> null
    }

    private fun fixIsraeliTrunkZero(s: String): String =
        if (s.startsWith("+9720")) "+972" + s.drop(5) else s

    /**
     * Example: +972501234567 becomes +97250•••4567; strings of eight characters or fewer are
     * returned whole, and null becomes ?.
     */
    fun mask(n: String?): String =
        if (n != null && n.length > 8) n.take(6) + "•••" + n.takeLast(4) else n ?: "?"
}
