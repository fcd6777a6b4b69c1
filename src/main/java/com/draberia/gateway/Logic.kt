/*
 * Holds the fallback server constant and turns a timestamp into a yyyy-MM-dd day key in a given
 * time zone.
 */
package com.draberia.gateway

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Server fallback. */
const val DEFAULT_SERVER = "https://gateway-api.example"

/** Calendar-day key (yyyy-MM-dd) in [tz]. */
fun dayKey(now: Long, tz: TimeZone = TimeZone.getDefault()): String {
    val cal = Calendar.getInstance(tz).apply { timeInMillis = now }
    // Calendar months start at 0, hence the +1: any time in January gives month 01.
    return String.format(
        Locale.US, "%04d-%02d-%02d",
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
    )
}
