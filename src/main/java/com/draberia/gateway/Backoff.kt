package com.draberia.gateway

object Backoff {
    const val START = 2_000L
    const val MAX = 60_000L
    fun next(current: Long): Long = (current * 2).coerceAtMost(MAX)
}
