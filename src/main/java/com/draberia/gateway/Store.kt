/*
 * Keeps the gateway's persisted state in three SharedPreferences files: plain settings and
 * bookkeeping, a separate outbox queue, and pairing credentials in an encrypted file when one can
 * be opened. init must run before any accessor, because the backing fields are lateinit and are
 * only assigned there. Every read-modify-write goes through the single lock monitor, so counters,
 * the log tail, the sent list, the outbox and the attempt map are each parsed, changed and written
 * back as one step. JSON handling for the sent list, the inbound dedup set and the outbox is
 * handed to SentList, InboundDedup and OutboxLogic.
 */
package com.draberia.gateway

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Persistent storage + daily counters + log tail. */
object Store {
    private const val TAG = "ZippyStore"
    /**
     * This is the single monitor for all preference access here. The helpers rollDay and
     * attemptsJson take no lock and are only called by methods that already hold it.
     */
    private val lock = Any()

    private lateinit var prefs: SharedPreferences // non-secret
    private lateinit var outboxPrefs: SharedPreferences // outbox queue
    private lateinit var secure: SharedPreferences // token/deviceId (encrypted when available)

    fun init(ctx: Context) {
        synchronized(lock) {
            // Repeat calls return early, so init can be called from any entry point without
            // reopening the files.
            if (::prefs.isInitialized) return
            val app = ctx.applicationContext
            prefs = app.getSharedPreferences("draberia", Context.MODE_PRIVATE)
            outboxPrefs = app.getSharedPreferences("draberia_outbox", Context.MODE_PRIVATE)
            secure = openSecure(app)
        }
    }

    /** Encrypted prefs for token/deviceId. If EncryptedSharedPreferences can't be created,
     *  fall back to plain private prefs. */
    private fun openSecure(app: Context): SharedPreferences = try {
        val key = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names are encrypted deterministically with AES256-SIV, so lookups by name still
        // work. Values are encrypted with AES256-GCM under the master key.
        EncryptedSharedPreferences.create(
            app, "draberia_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Throwable) {
        // The catch takes any Throwable, errors included. The fallback is a differently named
        // plain file, so values saved in one file are not visible from the other.
        Log.w(TAG, "Encrypted prefs unavailable, using private prefs", e)
        app.getSharedPreferences("draberia_secure_fallback", Context.MODE_PRIVATE)
    }

    fun getToken(): String? = synchronized(lock) { secure.getString("token", null) }
    fun getDeviceId(): String? = synchronized(lock) { secure.getString("deviceId", null) }
    /**
     * A null token and an empty token both count as unpaired.
     */
    fun isPaired(): Boolean = !getToken().isNullOrEmpty()
    /**
     * When no server has been saved, the built-in default address is returned but not stored.
     */
    fun getServer(): String = synchronized(lock) { prefs.getString("server", null) ?: DEFAULT_SERVER }
    fun setServer(v: String) { synchronized(lock) { prefs.edit().putString("server", v).apply() } }

    // Property forms of the accessors, as the service and the sender read them.
    val token: String? @JvmName("token") get() = getToken()
    val server: String @JvmName("server") get() = getServer()
    val isPaired: Boolean @JvmName("paired") get() = isPaired()
    val keepAwake: Boolean @JvmName("keepAwake") get() = getKeepAwake()
    val paused: Boolean @JvmName("paused") get() = getPaused()
    val subId: Int @JvmName("subId") get() = getSubId()
    var lastHealthAt: Long
        @JvmName("lastHealthAt") get() = getLastHealthAt()
        @JvmName("lastHealthAt") set(v) = setLastHealthAt(v)

    // Device name; defaults to manufacturer + model.
    fun getDeviceName(): String = synchronized(lock) {
        prefs.getString("deviceName", null) ?: defaultDeviceName()
    }
    /**
     * Input is trimmed, then cut to 60 characters. An empty result is still stored, and it then
     * wins over the default name because getString returns it instead of null.
     */
    fun setDeviceName(v: String) { synchronized(lock) { prefs.edit().putString("deviceName", v.trim().take(60)).apply() } }
    fun defaultDeviceName(): String {
        val brand = (Build.MANUFACTURER ?: "").replaceFirstChar { it.uppercase() } // "Samsung"
        val model = Build.MODEL ?: ""
        // With manufacturer "acme" the brand becomes "Acme". Model "Acme X1" is kept as is, while
        // model "X1" becomes "Acme X1".
        return if (model.startsWith(brand, ignoreCase = true)) model else "$brand $model".trim()
    }

    fun savePairing(token: String, deviceId: String, server: String) {
        synchronized(lock) {
            // commit blocks until the credentials are on disk. The server uses apply, which
            // updates memory at once and writes in the background.
            secure.edit().putString("token", token).putString("deviceId", deviceId).commit()
            prefs.edit().putString("server", server).apply()
        }
    }
    fun clearPairing() {
        synchronized(lock) {
            // Only the credentials, the whole outbox, the attempt map and lastSyncAt are removed.
            // The server, the device name and the other settings survive unpairing.
            secure.edit().remove("token").remove("deviceId").commit()
            // Drop queued items and tracked attempts along with the pairing.
            outboxPrefs.edit().clear().commit()
            prefs.edit().remove("attempts").remove("lastSyncAt").apply()
        }
    }

    fun getKeepAwake(): Boolean = synchronized(lock) { prefs.getBoolean("keepAwake", true) }
    fun setKeepAwake(v: Boolean) { synchronized(lock) { prefs.edit().putBoolean("keepAwake", v).apply() } }

    fun getPaused(): Boolean = synchronized(lock) { prefs.getBoolean("paused", false) }
    fun setPaused(v: Boolean) { synchronized(lock) { prefs.edit().putBoolean("paused", v).apply() } }

    /** SIM subscription id to send from (-1 = system default). */
    fun getSubId(): Int = synchronized(lock) { prefs.getInt("subId", -1) }
    fun setSubId(v: Int) { synchronized(lock) { prefs.edit().putInt("subId", v).apply() } }

    fun getSmsLocked(): Boolean = synchronized(lock) { prefs.getBoolean("smsLocked", false) }
    fun setSmsLocked(v: Boolean) { synchronized(lock) { prefs.edit().putBoolean("smsLocked", v).apply() } }

    /** Track which permissions we've already asked for. */
    fun markAsked(perm: String) { synchronized(lock) { prefs.edit().putBoolean("asked_$perm", true).apply() } }
    fun wasAsked(perm: String): Boolean = synchronized(lock) { prefs.getBoolean("asked_$perm", false) }

    /** True once the initial permission request has been offered. */
    fun getPermsAsked(): Boolean = synchronized(lock) { prefs.getBoolean("permsAsked", false) }
    fun setPermsAsked(v: Boolean) { synchronized(lock) { prefs.edit().putBoolean("permsAsked", v).apply() } }

    /** Timestamp of the last cloud sync. 0 = never / unpaired. */
    fun getLastSyncAt(): Long = synchronized(lock) { prefs.getLong("lastSyncAt", 0L) }
    fun setLastSyncAt(v: Long) { synchronized(lock) { prefs.edit().putLong("lastSyncAt", v).apply() } }

    /** Timestamp of the last health ping. 0 = never. */
    fun getLastHealthAt(): Long = synchronized(lock) { prefs.getLong("lastHealthAt", 0L) }
    fun setLastHealthAt(v: Long) { synchronized(lock) { prefs.edit().putLong("lastHealthAt", v).apply() } }

    /** Last recorded error, or null. */
    fun getLastError(): String? = synchronized(lock) { prefs.getString("lastError", null) }
    fun setLastError(v: String?) { synchronized(lock) { prefs.edit().putString("lastError", v).apply() } }

    /** Counter-based PendingIntent request codes. Monotonic, starting above 1000 and wrapping
     *  back to 1000 past 2,000,000,000. */
    fun nextRequestCode(): Int = synchronized(lock) {
        // The first call reads the default 1000 and returns 1001. When 2,000,000,000 is stored, n
        // becomes 2,000,000,001, so 1000 is stored and returned, and the next call gives 1001
        // again.
        val n = prefs.getInt("reqCode", 1000) + 1
        val next = if (n > 2_000_000_000) 1000 else n
        // commit is used instead of apply so the new value is on disk before the code is handed
        // out.
        prefs.edit().putInt("reqCode", next).commit()
        next
    }

    // ── Daily counters (reset when the day changes) ──
    enum class Counter { SENT, FAILED, REPLIES }

    /**
     * Counters are reset first if the day has changed, so the first bump of a new day stores 1
     * rather than yesterday's count plus one.
     */
    fun bump(c: Counter) = synchronized(lock) {
        rollDay()
        val k = "count_${c.name}"
        prefs.edit().putInt(k, prefs.getInt(k, 0) + 1).apply()
    }

    fun count(c: Counter): Int = synchronized(lock) {
        rollDay()
        prefs.getInt("count_${c.name}", 0)
    }

    /**
     * The stored day key is compared with dayKey(now). On a mismatch, including the first call
     * when no key is stored yet, all three counters are zeroed in the same edit that saves the new
     * key.
     */
    private fun rollDay() {
        val now = System.currentTimeMillis()
        val today = dayKey(now)
        if (prefs.getString("countDay", null) != today) {
            val e = prefs.edit().putString("countDay", today)
            for (c in Counter.values()) e.putInt("count_${c.name}", 0)
            e.apply()
        }
    }

    // ── Log (keep last 50 lines, persisted; mirrored to logcat) ──
    fun log(msg: String) {
        synchronized(lock) {
            Log.i(TAG, msg)
            // A missing or unparsable stored log is replaced by an empty array instead of failing
            // the call.
            val arr = try { JSONArray(prefs.getString("log", "[]")) } catch (e: Exception) { JSONArray() }
            arr.put(JSONObject().put("t", System.currentTimeMillis()).put("m", msg))
            val trimmed = JSONArray()
            // After the append, 51 entries keep indices 1 to 50 and the oldest is dropped. With 10
            // entries the start is max(0, -40) = 0, so all are kept.
            for (i in Math.max(0, arr.length() - 50) until arr.length()) trimmed.put(arr.get(i))
            prefs.edit().putString("log", trimmed.toString()).apply()
        }
    }

    /** Persisted log as (time, message) pairs, oldest first (≤50). */
    fun logEntries(): List<Pair<Long, String>> = synchronized(lock) {
        // Elements that are not JSON objects are skipped. Missing fields read as 0 and an empty
        // string.
        val arr = try { JSONArray(prefs.getString("log", "[]")) } catch (e: Exception) { JSONArray() }
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { Pair(it.optLong("t"), it.optString("m")) }
        }
    }

    /** Records a send to [number] in the persisted sent list. Returns whether it was saved. */
    @Throws(JSONException::class)
    fun recordSent(number: String) = synchronized(lock) {
        val list = SentList.fromJson(prefs.getString("sentList", null))
        SentList.record(list, number, System.currentTimeMillis())
        // The return value is commit's result, so false means the updated list did not reach disk.
        prefs.edit().putString("sentList", SentList.toJson(list)).commit()
    }
    /** First-sighting gate for inbound SMS: returns true only the first time a given key is seen. */
    fun firstSighting(key: String): Boolean = synchronized(lock) {
        // The set is written back on every call, seen or not, so any change InboundDedup.seen
        // makes to it persists. The result is the negation of seen.
        val set = InboundDedup.fromJson(prefs.getString("inboundSeen", null))
        val seen = InboundDedup.seen(set, key, System.currentTimeMillis())
        prefs.edit().putString("inboundSeen", InboundDedup.toJson(set)).apply()
        !seen
    }

    fun sentNumbers(): Set<String> = synchronized(lock) {
        val list = SentList.fromJson(prefs.getString("sentList", null))
        // Pruning changes only the parsed copy; the stored list is not rewritten.
        SentList.prune(list, System.currentTimeMillis())
        list.keys.toSet()
    }
    fun wasSentTo(number: String?): Boolean = synchronized(lock) {
        SentList.contains(SentList.fromJson(prefs.getString("sentList", null)), number, System.currentTimeMillis())
    }

    // ── Outbox: merge-enqueue, read, remove by key ──
    fun enqueue(item: OutItem) = synchronized(lock) {
        val items = OutboxLogic.fromJson(outboxPrefs.getString("items", null))
        val merged = OutboxLogic.merge(items, item)
        // The queue is written only when merge hands back a different list object. Getting the
        // same instance back leaves the stored queue untouched.
        if (merged !== items) outboxPrefs.edit().putString("items", OutboxLogic.toJson(merged)).commit()
    }
    fun outbox(): List<OutItem> = synchronized(lock) { OutboxLogic.fromJson(outboxPrefs.getString("items", null)) }
    /** Returns true if the updated queue was committed. */
    fun removeFromOutbox(keys: Set<String>): Boolean = synchronized(lock) {
        val items = OutboxLogic.fromJson(outboxPrefs.getString("items", null))
        // The queue is rewritten and committed even when none of the keys match.
        outboxPrefs.edit().putString("items", OutboxLogic.toJson(OutboxLogic.removeKeys(items, keys))).commit()
    }
    /**
     * Counting parses the whole queue, taking the lock through outbox().
     */
    fun outboxSize(): Int = outbox().size

    // ── Send attempts: entries older than 7 days are pruned when a new one is added.
    private const val ATTEMPT_TTL_MS = 7L * 24 * 60 * 60 * 1000
    /**
     * An Attempt is an immutable snapshot of one stored entry. Its counts change only by editing
     * the JSON through updateAttempt.
     */
    data class Attempt(val id: String, val at: Long, val to: String, val parts: Int, val sent: Int, val delivered: Int, val failed: Boolean, val error: String?) {
        /**
         * With parts 3, sent 3 and delivered 2, the result is "sent". failed wins over any counts.
         */
        val finalState: String? get() = when {
            failed -> "failed"
            sent >= parts && delivered >= parts -> "delivered"
            sent >= parts -> "sent"
            else -> null // pending
        }
    }

    /**
     * Missing or unparsable data gives an empty object, so the next putAttempt replaces the stored
     * map.
     */
    private fun attemptsJson(): JSONObject =
        try { JSONObject(prefs.getString("attempts", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

    /**
     * The defaults are parts 1, counts 0 and failed false. An empty error string becomes null.
     */
    private fun parseAttempt(id: String, o: JSONObject): Attempt = Attempt(
        id = id, at = o.optLong("at"), to = o.optString("to"), parts = o.optInt("parts", 1),
        sent = o.optInt("sent"), delivered = o.optInt("delivered"), failed = o.optBoolean("failed"),
        error = o.optString("error").ifEmpty { null })

    fun getAttempt(id: String): Attempt? = synchronized(lock) {
        attemptsJson().optJSONObject(id)?.let { parseAttempt(id, it) }
    }

    /** Registers a new send attempt (and prunes expired entries). Returns false if it wasn't saved. */
    fun putAttempt(id: String, to: String, parts: Int): Boolean = synchronized(lock) {
        val all = attemptsJson()
        val now = System.currentTimeMillis()
        val expired = mutableListOf<String>()
        // Keys are collected first and removed in a second loop, so the map is not changed while
        // its key iterator is in use.
        for (k in all.keys().asSequence().toList()) {
            val it = all.optJSONObject(k)
            // An entry that has no object or no timestamp counts as time 0 and is always expired.
            // The TTL is 604,800,000 ms.
            if (now - (it?.optLong("at") ?: 0L) > ATTEMPT_TTL_MS) expired.add(k)
        }
        for (k in expired) all.remove(k)
        // A reused id replaces the earlier entry and restarts its counts at zero.
        all.put(id, JSONObject().put("at", now).put("to", to).put("parts", parts).put("sent", 0).put("delivered", 0).put("failed", false))
        prefs.edit().putString("attempts", all.toString()).commit()
    }

    /** Mutates an attempt in place. Returns the (before, after) snapshots (null if it doesn't exist). */
    fun updateAttempt(id: String, change: (JSONObject) -> Unit): Pair<Attempt, Attempt>? = synchronized(lock) {
        val all = attemptsJson()
        // return inside the inline synchronized block leaves the whole function and releases the
        // lock.
        val o = all.optJSONObject(id) ?: return null
        val before = parseAttempt(id, o)
        // change edits o, which is the same object held in all, so before has to be parsed first.
        // If change throws, nothing is written.
        change(o)
        all.put(id, o)
        prefs.edit().putString("attempts", all.toString()).commit()
        // after is parsed again from the edited object, so callers can compare finalState before
        // and after the change.
        Pair(before, parseAttempt(id, o))
    }
}
