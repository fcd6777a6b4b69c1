/*
 * Receives the per-part sent and delivered broadcasts that SmsSender created and turns them into
 * counts on the stored attempt. Each callback changes the attempt through Store.updateAttempt,
 * which returns the record before and after the change. A status update is queued only when the
 * count crosses the part total, so repeated callbacks queue nothing. After every handled callback
 * the gateway service is woken to upload what was queued.
 */
package com.draberia.gateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SmsMessage

/**
 * Receives the result of every part of every message.
 *
 * - SENT      proves the operator accepted the part. Never proves delivery.
 * - DELIVERED counts as delivered unless the attached status report says
 *   the part was not delivered.
 */
class SmsStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Store is set up before any lookup, because a broadcast can be the first code run in the
        // process.
        Store.init(context)
        // A broadcast without an id is dropped, with no flush.
        val id = intent.getStringExtra(SmsSender.EXTRA_ID) ?: return
        val now = System.currentTimeMillis()
        when (intent.action) {
            // resultCode is the code the platform attached to this broadcast.
            SmsSender.ACTION_SENT -> onSent(id, resultCode, now)
            SmsSender.ACTION_DELIVERED -> onDelivered(id, intent, now)
        }
        // Make sure anything this triggered is uploaded promptly.
        GatewayService.wake(GatewayService.Wake.FLUSH)
    }

    private fun onSent(id: String, result: Int, now: Long) {
        if (result == Activity.RESULT_OK) {
            // A null result means no stored attempt exists, so the callback is ignored.
            val (before, after) = Store.updateAttempt(id) { it.put("sent", it.optInt("sent") + 1) } ?: return
            // With three parts, the third OK takes sent from 2 to 3 and queues "sent" once; a
            // duplicate fourth callback sees before.sent of 3 and queues nothing. Once every part
            // is delivered, onDelivered has already queued "sent", so a late callback queues nothing.
            if (!after.failed && before.sent < after.parts && after.sent >= after.parts &&
                after.delivered < after.parts) {
                // Every part was accepted and nothing failed.
                Store.enqueue(OutItem.update(id, "sent", now))
                Store.bump(Store.Counter.SENT)
                Store.log("Sent to ${PhoneNorm.mask(after.to)}")
            }
        } else {
            val err = SmsErrors.name(result)
            val (before, after) = Store.updateAttempt(id) {
                // Only the first failing part stores its error, and later failures keep it.
                if (!it.optBoolean("failed")) {
                    it.put("failed", true).put("error", err)
                }
            } ?: return
            // Checking before.failed limits the failed update and the counter bump to the first
            // failure.
            if (!before.failed) {
                Store.enqueue(OutItem.update(id, "failed", now, err))
                Store.bump(Store.Counter.FAILED)
                val hint = if (result == SmsManager.RESULT_ERROR_LIMIT_EXCEEDED) {
                    " (Android blocked it: too many texts, or the confirmation was declined)"
                } else {
                    ""
                }
                Store.log("Failed ${PhoneNorm.mask(after.to)}: $err$hint")
            }
        }
    }

    private fun onDelivered(id: String, intent: Intent, now: Long) {
        // A negative report is only logged and leaves the attempt unchanged, so a later OK report
        // can still complete it.
        if (!deliveredOk(intent)) {
            Store.getAttempt(id)?.let { Store.log("Not delivered (yet) to ${PhoneNorm.mask(it.to)}") }
            return
        }
        val (before, after) = Store.updateAttempt(id) { it.put("delivered", it.optInt("delivered") + 1) } ?: return
        if (!after.failed && before.delivered < after.parts && after.delivered >= after.parts) {
            // Report 'sent' first, and count it, if not every sent callback arrived.
            if (after.sent < after.parts) {
                Store.enqueue(OutItem.update(id, "sent", now))
                Store.bump(Store.Counter.SENT)
            }
            Store.enqueue(OutItem.update(id, "delivered", now))
            Store.log("Delivered to ${PhoneNorm.mask(after.to)}")
        }
    }

    /**
     * False when the result is not OK or the status report says the part was not
     * delivered. Without a readable report the part is counted as delivered.
     */
    private fun deliveredOk(intent: Intent): Boolean {
        if (resultCode != Activity.RESULT_OK) return false
        // With no pdu extra, or with an unreadable report, the part counts as delivered.
        val pdu = intent.getByteArrayExtra("pdu") ?: return true
        val format = intent.getStringExtra("format") ?: "3gpp"
        return try {
            val report = SmsMessage.createFromPdu(pdu, format) ?: return true
            // 3GPP success range is 0x00..0x1F; 3GPP2 success is exactly 0.
            val status = report.status
            if (format == "3gpp2") status == 0 else status in 0x00..0x1F
        } catch (_: Throwable) {
            true
        }
    }
}
