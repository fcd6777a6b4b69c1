/*
 * Runs the gateway as a single foreground service that owns one coroutine loop on an IO scope.
 * Each loop cycle takes a CPU lock and polls the server. It sends the returned messages with a
 * minimum spacing, posts queued results plus a health snapshot, schedules the next alarm and then
 * idles with the lock released. The companion's conflated channel lets other code interrupt the
 * idle, either to poll at once or only to flush. A 401 at any step clears pairing and ends the
 * loop, while other failures feed a backoff that resets after a clean cycle.
 */
package com.draberia.gateway

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * The heart of the gateway. One long-running foreground service:
 *   poll → send each message (under a wake lock) → report results, flush.
 *
 * Power design:
 *   - It is a *foreground* service (special use).
 *   - Between polls it holds no CPU wake lock: a short one is taken only around
 *     an actual network cycle, and released before idling.
 *   - Network/API errors are logged and retried with backoff; a 401 unpairs the
 *     phone and stops the service.
 *   - If not paired it stops itself.
 */
class GatewayService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; IO suits the blocking
     * network and SMS calls, and cancelling this scope is what ends the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopJob: Job? = null

    /**
     * Kept on the instance, so the spacing between sends also holds across batches from separate
     * polls; 0 means the first message never waits.
     */
    private var lastSendAt = 0L
    /** Adaptive /report batch (100 default; drops to 1 if the server 400s). */
    private var reportBatch = REPORT_BATCH

    // ---- lifecycle ----
    override fun onCreate() {
        super.onCreate()
        // Store must be initialised before onStartCommand reads pairing state.
        Store.init(this)
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Going foreground comes before the pairing check, so the foreground-start obligation is
        // met even when the service then stops itself.
        if (!goForeground()) { stopSelf(); return START_NOT_STICKY }
        if (!Store.isPaired()) { stopSelf(); return START_NOT_STICKY }
        // Only one loop ever runs; if it is already active, just nudge it to poll.
        val active = loopJob?.isActive == true
        // A second start never launches a second loop; the POLL wake-up makes sleepWithFlush
        // return and the next cycle poll immediately.
        if (active) wake(Wake.POLL) else loopJob = scope.launch { loop() }
        // The intent is never read, so a sticky restart with a null intent behaves like a normal
        // start.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        // Cancelling throws out of the loop at its next suspension, so the loop's own releaseAll
        // never runs; the call below releases any lock it still held.
        scope.cancel()
        Power.releaseAll(this)
        super.onDestroy()
    }

    private fun goForeground(): Boolean {
        return try {
            val n = buildNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(NOTIF_ID, n)
            }
            true
        } catch (e: Exception) {
            // The system may refuse a foreground start; log it and give up.
            Store.log("Could not start background service: ${e.javaClass.simpleName}")
            false
        }
    }

    private fun buildNotification(): Notification {
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent on every rebuild.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The first true branch wins, e.g. a paused phone with no SIM shows the paused text.
        val text = when {
            !Store.isPaired() -> getString(R.string.status_not_paired)
            !Device.canSend(this) -> getString(R.string.status_no_permission)
            Store.paused -> getString(R.string.notif_paused)
            !Device.simReady(this) -> getString(R.string.status_no_sim)
            else -> getString(R.string.notif_ready)
        }
        return NotificationCompat.Builder(this, App.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            // Show the foreground-service notification immediately.
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(open)
            .build()
    }

    private fun refreshNotification() {
        try {
            // Reposting under the foreground notification's id replaces it in place.
            getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, buildNotification())
        } catch (_: Exception) {
            // notifications disabled / channel missing — cosmetic only.
        }
    }

    enum class Wake { FLUSH, POLL }

    // ---- the loop ----
    private suspend fun loop() {
        Store.log("Service started")
        var backoff = BACKOFF_MIN
        // Remembers the last logged error so a repeating failure is logged only once until a clean
        // cycle.
        var lastErrorKey: String? = null

        while (coroutineContext.isActive) {
            val token = Store.token
            // Re-read every cycle, so pairing cleared elsewhere stops the loop at the next
            // iteration, reaching releaseAll and stopSelf.
            if (token.isNullOrEmpty()) break // unpaired underneath us — stop quietly.

            // Hold a wake lock ONLY for the active cycle, release right after.
            Power.acquireCycle(this)
            // Optional keep-awake, never while paused.
            val keepOn = Store.keepAwake && !Store.paused
            // Applied every cycle, so toggling keep-awake or pause takes effect on the next one.
            Power.holdKeepAwake(this, keepOn)

            // Built fresh each cycle so a changed server or token is picked up.
            val api = Api(Store.server, token)
            // Stays 20 s when polling is skipped (paused, no permission, no SIM); only the flush
            // runs then.
            var next = POLL_DEFAULT
            try {
                if (!Store.paused && Device.canSend(this) && Device.simReady(this)) {
                    val p = api.poll()
                    Store.setLastSyncAt(System.currentTimeMillis())
                    if (p.messages.isNotEmpty()) {
                        sendBatch(p.messages) // rate-limit happens inside
                    }
                    // The server's interval replaces the default only when a poll actually ran.
                    next = p.pollMs
                }
                // Report queued results; also carries the periodic health report.
                flush(api)
                // Reached only when both poll and flush finished without throwing.
                backoff = BACKOFF_MIN
                if (lastErrorKey != null) {
                    Store.log("Connection restored")
                    lastErrorKey = null
                }
                Store.setLastError(null)
            } catch (e: UnauthorizedException) {
                // Covers a 401 from the poll or from flush; breaking skips the alarm and goes to
                // stopSelf.
                onUnpaired()
                break
            } catch (e: CancellationException) {
                // The service was destroyed mid-cycle: end the loop without logging or an alarm.
                throw e
            } catch (e: Exception) {
                // Resilient: log once per distinct error, back off, keep going.
                val key = (e as? java.io.IOException)?.message ?: e.javaClass.simpleName
                if (key != lastErrorKey) {
                    Store.log("Network problem: $key (retrying)")
                    lastErrorKey = key
                }
                Store.setLastError(key)
                // The wait uses the current backoff before it advances, so the first failure waits
                // 2 s.
                next = backoff
                backoff = Backoff.next(backoff)
            }

            // Refresh status (last-sync timestamp) between cycles, cosmetically only.
            refreshNotification()

            // While kept awake no alarm is needed; otherwise schedule one for the
            // next cycle.
            if (Store.keepAwake && !Store.paused) {
                Power.cancelAlarm(this)
            } else {
                Power.scheduleAlarm(this, next)
            }
            // Released before idling; sleepWithFlush takes its own cycle lock only around a FLUSH.
            Power.releaseCycle() // drop the CPU lock — we go idle here.

            sleepWithFlush(next) // idles INSIDE the service; wakeups flush early.
        }

        Power.releaseAll(this)
        stopSelf()
    }

    /** Send a polled batch at >=3 s per message, bounded by a dynamic wake lock. */
    private suspend fun sendBatch(msgs: List<Api.Msg>) {
        // A null PowerManager gives a null lock, and the batch is then sent without this extra
        // lock.
        val pm = getSystemService(PowerManager::class.java)
        // A CPU lock sized to the batch: 15 s per message plus 30 s.
        val wl = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DrabeRia:send")
        try {
            // Example: 4 messages give 4 × 15,000 + 30,000 = 90,000 ms, after which the lock times
            // out by itself.
            val estMs = msgs.size * 15_000L + 30_000L
            wl?.acquire(estMs)
            for (m in msgs) {
                // Checked before every message, so pausing or unpairing mid-batch stops the
                // remaining sends.
                if (Store.paused || !Store.isPaired()) break
                // At least MIN_GAP_MS between any two sends.
                val gap = lastSendAt + MIN_GAP_MS - System.currentTimeMillis()
                if (gap > 0) delay(gap)
                val counted = SmsSender.send(this, m)
                // Only sends reported as counted advance the clock, so an uncounted one does not
                // delay the next message.
                if (counted) lastSendAt = System.currentTimeMillis()
            }
        } finally {
            // isHeld guards against the timed acquire having already released it; release errors
            // are ignored.
            try { if (wl != null && wl.isHeld) wl.release() } catch (_: Exception) {}
        }
    }

    /**
     * Drain the local outbox to the server in batches, each with a health
     * snapshot. Items are only dropped after the server accepts them, or when it
     * refuses a single one. Skipped when the outbox is empty and no health
     * report is due.
     */
    private fun flush(api: Api) {
        val now = System.currentTimeMillis()
        // Health is due 5 minutes after the last report the server accepted.
        val healthDue = now - Store.lastHealthAt >= HEALTH_EVERY_MS
        var remaining = Store.outbox()
        // An empty outbox with health due still posts once, with an empty batch.
        if (remaining.isEmpty() && !healthDue) return

        // Drain all queued items, not just the first batch.
        while (true) {
            // Example: 250 items at batch 100 post as 100, 100, then 50.
            val batch = remaining.take(reportBatch)
            val res = api.call(
                "POST", "/api/device/report",
                OutboxLogic.reportBody(batch, Device.health(this))
            )
            if (res.ok) {
                Store.removeFromOutbox(batch.map { it.key }.toSet())
                Store.lastHealthAt = System.currentTimeMillis()
                Store.setLastSyncAt(System.currentTimeMillis())
                // Any accepted post restores full batches, including a single-item one.
                reportBatch = REPORT_BATCH // recovered
            } else if (res.code == 401) {
                throw UnauthorizedException()
            } else if (res.code == 400 && batch.size > 1) {
                // Shrink to single items so a refused record can be isolated.
                // Queued items are preserved, so nothing is lost.
                reportBatch = 1
                // Throwing ends this flush; the loop backs off and the next flush sends items one
                // by one.
                throw java.io.IOException("report HTTP 400")
            } else if (res.code == 400 && batch.size == 1) {
                // A single rejected record would wedge the whole queue.
                // Drop it after logging.
                val bad = batch[0]
                Store.log("Server refused a report (${res.error ?: "400"}); dropped it")
                // Only the refused item is removed; the loop carries on with the rest.
                Store.removeFromOutbox(setOf(bad.key))
            } else {
                throw java.io.IOException("report HTTP ${res.code}")
            }
            // Re-read from Store, so items queued during the flush are drained too and the loop
            // ends only when the store is empty.
            remaining = Store.outbox()
            if (remaining.isEmpty()) break
        }
    }

    /**
     * Idle wait without a wake lock. Returns at the deadline or on a POLL
     * wake-up; a FLUSH wake-up drains the outbox and keeps waiting.
     */
    private suspend fun sleepWithFlush(ms: Long) {
        // Fixed at entry, so time spent flushing counts against the wait.
        val deadline = System.currentTimeMillis() + ms
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) return
            // null = deadline reached; POLL = server wants us to pull now.
            val wake = withTimeoutOrNull(remaining) { wakeups.receive() } ?: return
            // A FLUSH sent after a POLL replaces it in the conflated channel; pollWanted keeps it.
            if (wake == Wake.POLL || pollWanted) { pollWanted = false; return }
            // FLUSH: drain the outbox if we're paired, then keep waiting out the
            // remainder. No token means unpaired.
            val token = Store.token ?: return
            // Needed because the loop released its cycle lock before idling.
            Power.acquireCycle(this)
            try {
                flush(Api(Store.server, token))
            } catch (e: UnauthorizedException) {
                onUnpaired()
                return
            } catch (_: Exception) {
                // best-effort; the outbox survives and the next cycle retries.
            } finally {
                Power.releaseCycle()
            }
            refreshNotification()
        }
    }

    private fun onUnpaired() {
        Store.log("This phone was unpaired from the account (401)")
        // Pairing is cleared before the caller exits, so later starts return early.
        Store.clearPairing()
        refreshNotification()
    }

    companion object {
        private const val NOTIF_ID = 1
        /**
         * Used only until the first completed poll of a cycle supplies pollMs.
         */
        private const val POLL_DEFAULT = PollMs.DEFAULT     // overridden by server pollMs
        /**
         * Minimum spacing in ms between counted sends, enforced in sendBatch.
         */
        private const val MIN_GAP_MS = 3_000L
        /**
         * First retry wait in ms and the value backoff resets to after a clean cycle.
         */
        private const val BACKOFF_MIN = Backoff.START
        private const val HEALTH_EVERY_MS = 5 * 60_000L
        private const val REPORT_BATCH = 100

        /**
         * Set in onCreate and cleared in onDestroy; volatile so other threads read the current
         * value.
         */
        @Volatile var running = false
            private set

        // Conflated + trySend-only, so a wake-up never blocks or throws.
        // FLUSH = drain the outbox to the server; POLL = pull from the server
        // promptly.
        private val wakeups = Channel<Wake>(Channel.CONFLATED)
        /** Set by a POLL wake-up until the idle loop returns for it. */
        @Volatile private var pollWanted = false

        /** Cheap, never-throwing wake-up. Safe from any thread/coroutine. */
        fun wake(w: Wake) { if (w == Wake.POLL) pollWanted = true; wakeups.trySend(w) }

        fun start(ctx: Context) {
            Store.init(ctx)
            // An unpaired phone never starts the service.
            if (!Store.isPaired()) return
            try {
                // The system may refuse this start; the failure is logged instead of thrown.
                ContextCompat.startForegroundService(ctx, Intent(ctx, GatewayService::class.java))
            } catch (e: Exception) {
                Store.log("Could not start service: ${e.javaClass.simpleName}")
            }
        }

        fun stop(ctx: Context) {
            // Leads to onDestroy, which cancels the loop and releases the locks.
            ctx.stopService(Intent(ctx, GatewayService::class.java))
        }
    }
}
