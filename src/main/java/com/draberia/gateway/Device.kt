/*
 * Gathers the device facts the gateway needs: granted permissions, SIM state and country, active
 * subscriptions, battery, and an SMS manager for a chosen SIM. toE164 normalizes numbers with the
 * country found by simCountry, and health combines battery, SIM readiness and the app version into
 * one JSON object. smsManager checks a requested subscription against sims, so without
 * READ_PHONE_STATE every request falls back to the default manager.
 */
package com.draberia.gateway

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.Locale

/** Device facts: E.164 normalization, SIM discovery, battery, permissions. */
object Device {

    val appVersion: String get() = BuildConfig.VERSION_NAME

    /**
     * True only when the permission is currently granted; a denied or never-requested permission
     * gives false.
     */
    fun has(ctx: Context, perm: String) =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

    /** Core runtime permissions. POST_NOTIFICATIONS is added on Android 13+ in
     *  [allRuntimePermissions] only. */
    fun corePermissions(): Array<String> = arrayOf(
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_PHONE_STATE
    )

    fun allRuntimePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            /**
             * From API 33 notification posting is a runtime permission, so it is only requested
             * there; missingPermissions keeps this array's order.
             */
            corePermissions() + Manifest.permission.POST_NOTIFICATIONS
        else corePermissions()

    fun missingPermissions(ctx: Context): List<String> =
        allRuntimePermissions().filterNot { has(ctx, it) }

    fun canSend(ctx: Context) = has(ctx, Manifest.permission.SEND_SMS)

    private fun tm(ctx: Context) = ctx.getSystemService(TelephonyManager::class.java)

    /**
     * A missing TelephonyManager or a thrown exception both count as not ready.
     */
    fun simReady(ctx: Context) = try {
        tm(ctx)?.simState == TelephonyManager.SIM_STATE_READY
    } catch (_: Exception) { false }

    /** Country ISO, upper-cased (SIM → network → locale). */
    fun simCountry(ctx: Context): String {
        val tm = tm(ctx)
        val sim = try { tm?.simCountryIso } catch (_: Exception) { null }
        // A blank value falls through to the next source, so the result is empty when the default
        // locale has no country either.
        val iso = sim?.takeIf { it.isNotBlank() }
            ?: (try { tm?.networkCountryIso } catch (_: Exception) { null })?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().country
        return (iso ?: "").uppercase()
    }

    /** E.164 via PhoneNumberUtils.formatNumberToE164, using the SIM's country. */
    fun toE164(ctx: Context, raw: String?): String? =
        PhoneNorm.normalize(raw, simCountry(ctx)) { n, cc ->
            PhoneNumberUtils.formatNumberToE164(n, cc)
        }

    fun battery(ctx: Context): Pair<Int, Boolean> {
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Scales the raw level to a percentage, e.g. level 45 of scale 50 gives 90; a missing
        // battery intent or a non-positive scale yields -1, and a full battery counts as charging.
        val percent = if (level >= 0 && scale > 0) (level * 100 / scale) else -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        return percent to charging
    }

    fun health(ctx: Context): JSONObject {
        val (batt, charging) = battery(ctx)
        return JSONObject().apply {
            put("battery", batt)
            put("charging", charging)
            put("appVersion", appVersion)
            put("simReady", simReady(ctx))
        }
    }

    data class Sim(val subId: Int, val label: String)

    /** Active SIMs. */
    fun sims(ctx: Context): List<Sim> {
        /**
         * The list is empty without this permission, and also when the subscription service is
         * missing or throws.
         */
        if (!has(ctx, Manifest.permission.READ_PHONE_STATE)) return emptyList()
        return try {
            val sm = ctx.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
            sm.activeSubscriptionInfoList?.map {
                val name = it.displayName?.toString()?.takeIf { s -> s.isNotBlank() }
                    ?: it.carrierName?.toString() ?: ""
                // The slot index starts at 0, so slot 0 is labelled SIM 1; with no name the trim
                // leaves just "SIM 1:".
                Sim(it.subscriptionId, "SIM ${it.simSlotIndex + 1}: $name".trim())
            } ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Below API 31 the deprecated static factories are used; from 31 the system service is
     * specialized with createForSubscriptionId.
     */
    @Suppress("DEPRECATION")
    fun smsManager(ctx: Context, subId: Int): SmsManager {
        // Only honor a subId that belongs to an active SIM; otherwise fall back to the
        // default SMS manager.
        val valid = subId >= 0 && sims(ctx).any { it.subId == subId }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val base = ctx.getSystemService(SmsManager::class.java)
            if (valid) base.createForSubscriptionId(subId) else base
        } else {
            if (valid) SmsManager.getSmsManagerForSubscriptionId(subId) else SmsManager.getDefault()
        }
    }
}
