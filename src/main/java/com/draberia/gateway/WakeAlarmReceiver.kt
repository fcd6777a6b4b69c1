/*
 * Runs when the wake alarm fires: if the device is paired, it takes a power cycle and then tells
 * the running gateway service to poll, or starts the service when it is not running.
 */
package com.draberia.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Background wake-up: when paired, pokes the running gateway service or starts it.
 */
class WakeAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Store.init(context)
        if (!Store.isPaired) return
        Power.acquireCycle(context)
        if (GatewayService.running) {
            GatewayService.wake(GatewayService.Wake.POLL)
        } else {
            GatewayService.start(context)
        }
    }
}
