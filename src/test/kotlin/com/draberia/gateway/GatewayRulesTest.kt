/*
 * Robolectric tests of the rules underneath the jobs: how the service shrinks a refused report
 * batch, how the SMS sender replays or refuses attempts, how the status receiver counts message
 * parts, Store's day rollover, log tail and request-code wrap, and the order of the status line.
 * Each test starts from freshStore. The outbox helper reduces queued items to id, state and error
 * lists, so the assertions compare the exact updates queued, in order.
 */
package com.draberia.gateway

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.widget.TextView
import com.draberia.gateway.host.PhoneHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on, in the parts that run on the phone. */
@RunWith(RobolectricTestRunner::class)
class GatewayRulesTest {
    private lateinit var app: Application
    private val to = "+15551234567"

    @Before
    fun setUp() { app = freshStore() }

    /**
     * Each queued item becomes a list of id, state and error, so its order and contents can be
     * compared directly.
     */
    private fun outbox() = Store.outbox().map { listOf(it.id, it.state, it.error) }

    @Test
    fun flushShrinksARefusedBatchThenDropsTheRefusedItem() {
        val server = TestServer()
        // Any batch of more than one update is refused, and a single update with id "bad" is
        // refused with a reason. Everything else is accepted.
        server.answer = { _, body ->
            val updates = body!!.getJSONArray("updates")
            when {
                updates.length() > 1 -> 400 to "{}"
                updates.length() == 1 && updates.getJSONObject(0).getString("id") == "bad" -> 400 to """{"error":"unknown order"}"""
                else -> 200 to "{}"
            }
        }
        Store.savePairing("t1", "d1", server.url)
        // The service is paused, which the pause test shows keeps it from polling, so only reports
        // reach the server.
        Store.setPaused(true)
        listOf("a", "bad", "c").forEach { Store.enqueue(OutItem.update(it, "sent", 1)) }
        val service = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        try {
            waitUntil { Store.outboxSize() == 0 }
            // An accepted single item restores full batches, so "bad" and "c" go together once more.
            assertEquals(listOf(3, 1, 2, 1, 1), server.bodies("/report").map { it!!.getJSONArray("updates").length() })
            assertTrue(Store.logEntries().any { it.second == "Server refused a report (unknown order); dropped it" })
        } finally {
            service.destroy()
            server.stop()
        }
    }

    @Test
    fun senderReplaysStoredAttemptsAndTimesOutSilentOnes() {
        // Stores an attempt for `to` with one part, then edits its JSON to set up a past state.
        fun attempt(id: String, change: (org.json.JSONObject) -> Unit) {
            Store.putAttempt(id, to, 1)
            Store.updateAttempt(id, change)
        }
        attempt("d") { it.put("sent", 1).put("delivered", 1) }
        attempt("f") { it.put("failed", true) }
        attempt("young") { }
        attempt("old") { it.put("at", System.currentTimeMillis() - 20 * 60_000) }
        // No stored attempt is sent again. "d" replays sent and delivered, "f" replays failed,
        // "young" queues nothing, and "old", 20 minutes back with no result, times out as
        // no_send_result.
        for (id in listOf("d", "f", "young", "old")) assertFalse(SmsSender.send(app, Api.Msg(id, to, "hi")))
        assertFalse(SmsSender.send(app, Api.Msg("n", "555", "hi")))
        assertFalse(SmsSender.send(app, Api.Msg("e", to, " ")))
        assertFalse(SmsSender.send(app, Api.Msg("n", to, "hi")))
        assertEquals(listOf(listOf("d", "sent", null), listOf("d", "delivered", null), listOf("f", "failed", "failed"),
            listOf("old", "failed", "no_send_result"), listOf("n", "failed", "bad_number"),
            listOf("e", "failed", "empty_body")), outbox())
        assertEquals("failed", Store.getAttempt("old")!!.finalState)
        // The 3 failures counted are "old", "n" and "e". The replayed failure of "f" is not
        // counted again.
        assertEquals(3, Store.count(Store.Counter.FAILED))
    }

    @Test
    fun statusReceiverCountsPartsAndKeepsTheFirstFailure() {
        fun result(action: String, id: String, code: Int) = PhoneHost.deliver(app,
            Intent(app, SmsStatusReceiver::class.java).setAction(action).putExtra(SmsSender.EXTRA_ID, id), code)
        // "m" has 3 parts. Four sent OKs still queue a single "sent", and two delivery OKs are not
        // enough for "delivered".
        Store.putAttempt("m", to, 3)
        repeat(4) { result(SmsSender.ACTION_SENT, "m", Activity.RESULT_OK) }
        repeat(2) { result(SmsSender.ACTION_DELIVERED, "m", Activity.RESULT_OK) }
        assertEquals(listOf(listOf("m", "sent", null)), outbox())
        // Delivery reports 3 and 4, an error and then an OK, end with one "delivered" update
        // carrying no error.
        result(SmsSender.ACTION_DELIVERED, "m", SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        result(SmsSender.ACTION_DELIVERED, "m", Activity.RESULT_OK)
        Store.putAttempt("f", to, 2)
        // "f" fails on its first part with no_service; the radio_off for the second part leaves
        // the first error in place.
        result(SmsSender.ACTION_SENT, "f", SmsManager.RESULT_ERROR_NO_SERVICE)
        result(SmsSender.ACTION_SENT, "f", SmsManager.RESULT_ERROR_RADIO_OFF)
        // A result for an id with no stored attempt queues nothing.
        result(SmsSender.ACTION_SENT, "unknown", Activity.RESULT_OK)
        assertEquals(listOf(listOf("m", "sent", null), listOf("m", "delivered", null), listOf("f", "failed", "no_service")),
            outbox())
        assertEquals("no_service", Store.getAttempt("f")!!.error)
        assertEquals(listOf(1, 1), listOf(Store.count(Store.Counter.SENT), Store.count(Store.Counter.FAILED)))
        // A code with no known name is named error_ plus its number.
        assertEquals("error_9999", SmsErrors.name(9999))
    }

    @Test
    fun storeRollsTheDayKeepsTheLogTailAndWrapsRequestCodes() {
        Store.bump(Store.Counter.SENT)
        val prefs = app.getSharedPreferences("draberia", Context.MODE_PRIVATE)
        // Moving the stored day into the past makes the counter read 0 again.
        prefs.edit().putString("countDay", "2000-01-01").commit()
        assertEquals(0, Store.count(Store.Counter.SENT))
        repeat(55) { Store.log("line $it") }
        assertEquals((5..54).map { "line $it" }, Store.logEntries().map { it.second })
        assertEquals(1001, Store.nextRequestCode())
        prefs.edit().putInt("reqCode", 2_000_000_000).commit()
        // With the stored code set to 2,000,000,000, the next two codes wrap back to 1000 and
        // 1001.
        assertEquals(listOf(1000, 1001), listOf(Store.nextRequestCode(), Store.nextRequestCode()))
    }

    @Test
    fun statusShowsTheFirstThingInTheWay() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.requireViewById<TextView>(R.id.statusText)
        fun shows(text: Int) {
            // Idling the main looper for 2 s lets the activity's 2-second refresh loop run before
            // the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(app.getString(text), status.text.toString())
        }
        shows(R.string.status_not_paired)
        Store.savePairing("t1", "d1", "https://gw.example")
        shows(R.string.status_no_permission)
        readyPhone(app)
        Store.setPaused(true)
        shows(R.string.status_paused)
        Store.setPaused(false)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        shows(R.string.status_no_sim)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_READY)
        shows(R.string.status_connecting)
        Store.setLastSyncAt(1)
        Store.setLastError("timeout")
        // After a sync, a stored error still reads "connecting", and the problem line shows that
        // error.
        shows(R.string.status_connecting)
        assertEquals(app.getString(R.string.last_problem, "timeout"),
            activity.requireViewById<TextView>(R.id.lastError).text.toString())
        Store.setLastError(null)
        shows(R.string.status_online)
    }
}
