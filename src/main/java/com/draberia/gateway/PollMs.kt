/*
 * Holds the poll interval bounds and clamps any requested interval into them.
 */
package com.draberia.gateway

object PollMs {
    const val DEFAULT = 20_000L
    const val MIN = 2_000L
    const val MAX = 60_000L

    /** Null → default; otherwise clamp into [MIN, MAX]. One rule for every reader. */
    fun clamp(ms: Long?): Long = (ms ?: DEFAULT).coerceIn(MIN, MAX)
}
