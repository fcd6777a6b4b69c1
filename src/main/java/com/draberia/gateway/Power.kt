/*
 * Manages two partial wake locks and one wake-up alarm. A keep-awake lock, bounded to 15 minutes
 * per acquire, and a per-cycle lock bounded to 30 seconds are created lazily and shared through
 * this object, and the lock methods are synchronized. scheduleAlarm sets an elapsed-time wakeup
 * that broadcasts to WakeAlarmReceiver, and releaseAll undoes all three. Every platform call
 * swallows exceptions, so failures are silent.
 */
package com.draberia.gateway

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock

// Power & wakefulness: partial wake locks (the CPU stays awake, the screen can turn
// off) and an alarm that wakes the gateway at a due time, even in Doze.
object Power {

    private var keepLock: PowerManager.WakeLock? = null
    private var cycleLock: PowerManager.WakeLock? = null

    /**
     * Non-reference-counted, so a single release frees the lock however many times it was
     * acquired.
     */
    private fun lock(ctx: Context, tag: String): PowerManager.WakeLock? =
        ctx.applicationContext.getSystemService(PowerManager::class.java)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
            ?.apply { setReferenceCounted(false) }

    // ── Keep awake: stay alive while you leave the app ────────────────────────

    /** Acquire/release the keep-awake partial wake lock (bounded by KEEP_TIMEOUT_MS). */
    @Synchronized
    fun holdKeepAwake(ctx: Context, on: Boolean) {
        try {
            if (on) {
                if (keepLock == null) keepLock = lock(ctx, "DrabeRia:keepAwake")
                // Checking isHeld first limits the log line to the off-to-on change, while each
                // call still acquires again with the bounded timeout.
                val was = keepLock?.isHeld == true
                keepLock?.acquire(KEEP_TIMEOUT_MS)   // bounded
                if (!was) Store.log("Keep awake: on")
            } else {
                // Logs "off" only when a held lock was actually released.
                if (keepLock?.isHeld == true) {
                    keepLock?.release()
                    Store.log("Keep awake: off")
                }
            }
        } catch (_: Exception) {
        }
    }

    // ── Per-cycle lock: a short, bounded wake lock around one work cycle. ──────────

    @Synchronized
    fun acquireCycle(ctx: Context) {
        try {
            if (cycleLock == null) cycleLock = lock(ctx, "DrabeRia:cycle")
            cycleLock?.acquire(CYCLE_TIMEOUT_MS)     // bounded
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun releaseCycle() {
        try {
            if (cycleLock?.isHeld == true) cycleLock?.release()
        } catch (_: Exception) {
        }
    }

    /** Clears keep-awake + cycle lock, cancels any alarm. */
    @Synchronized
    fun releaseAll(ctx: Context) {
        // The monitor is reentrant, so the synchronized holdKeepAwake and releaseCycle can run
        // inside this synchronized call.
        holdKeepAwake(ctx, false)
        releaseCycle()
        cancelAlarm(ctx)
    }

    @Synchronized
    fun isKeepingAwake(): Boolean = keepLock?.isHeld == true

    // ── Exact alarm: wake the CPU at a due time (even in Doze) via a tiny receiver ──

    private const val ALARM_REQ = 7001

    /**
     * The request code and target are the same every time, so cancelAlarm matches the alarm
     * scheduleAlarm set. A new schedule replaces the pending alarm rather than adding another.
     */
    private fun alarmIntent(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, ALARM_REQ, Intent(ctx, WakeAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** Whether the OS will allow an EXACT alarm. Always true pre-12. */
    fun canExact(ctx: Context): Boolean {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
    }

    /**
     * Schedule a wake alarm [delayMs] from now, firing even in Doze. Uses a precise alarm
     * when the OS allows it, else a best-effort inexact one.
     */
    fun scheduleAlarm(ctx: Context, delayMs: Long) {
        try {
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            // An elapsed-realtime base is unaffected by wall-clock changes; example: a delayMs of
            // 20000 fires about 20 seconds after this call.
            val at = SystemClock.elapsedRealtime() + delayMs
            if (canExact(ctx)) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, alarmIntent(ctx))
            } else {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, alarmIntent(ctx))
            }
        } catch (_: Exception) {
        }
    }

    fun cancelAlarm(ctx: Context) {
        try {
            ctx.getSystemService(AlarmManager::class.java)?.cancel(alarmIntent(ctx))
        } catch (_: Exception) {
        }
    }

    // Tight bounds so a forgotten lock can never run down the battery.
    private const val KEEP_TIMEOUT_MS = 15 * 60 * 1000L
    private const val CYCLE_TIMEOUT_MS = 30_000L
}
