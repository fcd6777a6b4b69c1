/*
 * Exception type whose message is always the fixed text "unauthorized".
 */
package com.draberia.gateway

class UnauthorizedException : Exception("unauthorized")
