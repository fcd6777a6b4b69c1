package com.draberia.gateway

// A pairing code plus an optional server.
data class PairLink(val code: String, val server: String?)
