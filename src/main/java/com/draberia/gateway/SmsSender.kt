/*
 * Turns a queued message into an Android SMS send, or into a failure or status update queued
 * through Store. send first looks up a stored attempt for the message id. If one exists, it only
 * replays that attempt's final state or times it out, and never calls the modem again. Otherwise
 * it checks the number and body, splits the body, records the attempt and builds a sent and a
 * delivered PendingIntent for each part before handing everything to SmsManager. Results come back
 * later to SmsStatusReceiver through those intents, which carry the message id and part index.
 */
package com.draberia.gateway

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager

/**
 * Sends a queued message through the Android modem.
 *
 * Everything before the hand-off to Android is checked first. The attempt is
 * written down BEFORE the modem is called, so a message that already has an
 * attempt is never handed off a second time.
 */
object SmsSender {

    /**
     * SmsStatusReceiver matches on these two actions and reads the id extra, so the values must
     * stay in step with it.
     */
    const val ACTION_SENT = "com.draberia.gateway.SMS_SENT"
    const val ACTION_DELIVERED = "com.draberia.gateway.SMS_DELIVERED"
    const val EXTRA_ID = "id"
    const val EXTRA_PART = "part"

    /** Give up if no send result arrives within this long. */
    private const val NO_RESULT_TIMEOUT_MS = 15L * 60L * 1000L

    /**
     * @return true if a send through Android was attempted, false if the message
     * was skipped or rejected before reaching Android.
     */
    fun send(ctx: Context, msg: Api.Msg): Boolean {
        // One timestamp is shared by every update this call queues.
        val now = System.currentTimeMillis()

        val existing = Store.getAttempt(msg.id)
        if (existing != null) {
            // Already handed to Android before. Never hand off twice.
            if (existing.finalState == "failed") {
                // A stored failure is replayed as failed, using the generic "failed" error when no
                // error text was kept.
                Store.enqueue(OutItem.update(msg.id, "failed", now, existing.error ?: "failed"))
            } else if (existing.finalState != null) {
                // Any other final state counts as sent, and "delivered" also queues a delivered
                // update after it, so the two updates keep their order.
                Store.enqueue(OutItem.update(msg.id, "sent", now))
                if (existing.finalState == "delivered") {
                    Store.enqueue(OutItem.update(msg.id, "delivered", now))
                }
            } else {
                // With no final state yet the attempt can only time out: an attempt made 20
                // minutes ago passes the 15-minute limit and is marked failed with no_send_result,
                // while one made 5 minutes ago is left waiting.
                val age = now - existing.at
                if (age > NO_RESULT_TIMEOUT_MS) {
                    Store.updateAttempt(msg.id) {
                        it.put("failed", true).put("error", "no_send_result")
                    }
                    Store.enqueue(OutItem.update(msg.id, "failed", now, "no_send_result"))
                    Store.bump(Store.Counter.FAILED)
                    Store.log("Failed ${PhoneNorm.mask(existing.to)}: no result from Android")
                }
            }
            // False means nothing reached Android on this call, even when an update was queued.
            return false
        }

        // --- Checks before anything reaches the modem. ---
        if (!PhoneNorm.isE164(msg.to)) {
            // With registerFirst, a failed one-part attempt is stored, so a later call for the
            // same id takes the replay path.
            fail(msg, "bad_number", now, registerFirst = true)
            return false
        }
        if (msg.body.isBlank()) {
            fail(msg, "empty_body", now, registerFirst = true)
            return false
        }

        try {
            val smsm = Device.smsManager(ctx, Store.subId)
            // divideMessage splits the body into the segments the carrier sends, and a body that
            // yields no segments is treated as empty.
            val parts = smsm.divideMessage(msg.body)
            if (parts.isNullOrEmpty()) {
                fail(msg, "empty_body", now, registerFirst = true)
                return false
            }
            val count = parts.size

            // Recorded before handing off, so this message is never handed off twice.
            Store.putAttempt(msg.id, msg.to, count)
            Store.recordSent(msg.to)

            val sentIntents = ArrayList<PendingIntent>(count)
            val deliveredIntents = ArrayList<PendingIntent>(count)
            // Each part gets its own pair of intents, so the receiver can count per-part callbacks
            // against the stored part count.
            for (part in 0 until count) {
                sentIntents.add(pending(ctx, ACTION_SENT, msg.id, part, mutable = false))
                deliveredIntents.add(pending(ctx, ACTION_DELIVERED, msg.id, part, mutable = true))
            }

            // One part goes through sendTextMessage, and several go through the multipart call
            // with lists that match the parts index by index.
            if (count == 1) {
                smsm.sendTextMessage(msg.to, null, parts[0], sentIntents[0], deliveredIntents[0])
            } else {
                smsm.sendMultipartTextMessage(msg.to, null, parts, sentIntents, deliveredIntents)
            }

            Store.log("Sending to ${PhoneNorm.mask(msg.to)} ($count part${if (count > 1) "s" else ""})")
            return true
        } catch (t: Throwable) {
            // The error code takes the exception's simple class name, for example
            // exception_SecurityException.
            val err = "exception_${t.javaClass.simpleName}"
            // If the attempt was already stored, it is marked failed; otherwise fail stores a new
            // failed attempt, so either way a retry replays the failure.
            if (Store.getAttempt(msg.id) != null) {
                Store.updateAttempt(msg.id) { it.put("failed", true).put("error", err) }
            }
            fail(msg, err, now, registerFirst = Store.getAttempt(msg.id) == null)
            return true
        }
    }

    /**
     * Queues the failed update, bumps the FAILED counter and logs the masked number, after first
     * storing a failed attempt when registerFirst is set.
     */
    private fun fail(msg: Api.Msg, error: String, now: Long, registerFirst: Boolean) {
        if (registerFirst) {
            Store.putAttempt(msg.id, msg.to, 1)
            Store.updateAttempt(msg.id) { it.put("failed", true).put("error", error) }
        }
        Store.enqueue(OutItem.update(msg.id, "failed", now, error))
        Store.bump(Store.Counter.FAILED)
        Store.log("Failed ${PhoneNorm.mask(msg.to)}: $error")
    }

    /**
     * The data URI carries the id and part, which keeps each part's intents apart as distinct
     * intents.
     */
    private fun pending(ctx: Context, action: String, id: String, part: Int, mutable: Boolean): PendingIntent {
        val intent = Intent(ctx, SmsStatusReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("draberia://status/$id/$part"))
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_PART, part)

        // Sent is immutable. Delivered is mutable so the system can add the
        // delivery report to the intent.
        val flags = PendingIntent.FLAG_ONE_SHOT or if (mutable) {
            // Before Android S the mutable intent gets no extra flag, because FLAG_MUTABLE only
            // exists from S on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        } else {
            PendingIntent.FLAG_IMMUTABLE
        }

        // A fresh request code for every intent.
        val requestCode = Store.nextRequestCode()
        // FLAG_ONE_SHOT lets each broadcast intent fire only once.
        return PendingIntent.getBroadcast(ctx, requestCode, intent, flags)
    }
}
