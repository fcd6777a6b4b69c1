/*
 * Receives incoming texts: the parts from one sender are joined, the sender is turned into E.164
 * where it can be, and the reply goes through Inbound.forward; the service is woken to upload it.
 */
package com.draberia.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        Store.init(context)
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        var queued = false
        for ((sender, parts) in messages.filterNotNull().groupBy { it.originatingAddress ?: "" }) {
            if (sender.isEmpty()) continue
            val from = Device.toE164(context, sender) ?: sender
            val body = parts.joinToString("") { it.messageBody ?: "" }
            if (Inbound.forward(from, body, parts[0].timestampMillis, "SMS")) queued = true
        }
        if (queued) GatewayService.wake(GatewayService.Wake.FLUSH)
    }
}
