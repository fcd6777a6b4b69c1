/*
 * Stand-in for the phone (a device, not rebuilt here): runs the real App, MainActivity,
 * GatewayService and receivers under Robolectric and plays only the phone's part, driven by lines
 * on standard input: the person's taps and typing, permission answers, two ready SIMs, the radio
 * (sent/delivered results, incoming SMS), other apps' notifications, alarms and started services.
 * Started by `stubs/run phone`; not a test (its name keeps Surefire off it).
 */
package com.draberia.gateway.host

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Binder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.android.internal.telephony.ISms
import com.draberia.gateway.GatewayService
import com.draberia.gateway.MainActivity
import com.draberia.gateway.ReplyListener
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDateTime
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneHost {
    private lateinit var app: Application
    private var screen: ActivityController<MainActivity>? = null
    private var service: ServiceController<GatewayService>? = null
    private var listener: ReplyListener? = null
    private var answered: ShadowActivity.PermissionsRequest? = null
    private val denials = mutableMapOf<String, Int>()
    private var radioOk = true
    private var startId = 0
    private var toasts = 0
    private var notifId = 100

    @Test
    fun run() {
        app = RuntimeEnvironment.getApplication()
        val sims = listOf(1, 2).map {
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(it).setSimSlotIndex(it - 1).setDisplayName("Carrier $it").buildSubscriptionInfo()
        }
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(sims)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        // The default SmsManager asks the phone's SMS service which SIM is the default one.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
            override fun getPreferredSmsSubscription() = 1
            override fun asBinder() = Binder()
        })
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            setSimCountryIso("us")
        }
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        println("phone ready: open [uri] | tap <id|ok|cancel> | type <id|dialog> <text> | pick <id> <n> | " +
            "grant | deny | sms <from> <text> | notify <package> <title> <text> | radio ok|fail | wait <s> | screen | quit")
        val input = System.`in`.bufferedReader()
        while (true) {
            val words = (input.readLine() ?: break).trim().split(" ", limit = 3)
            try {
                if (!command(words)) break
                tick()
            } catch (e: Exception) {
                println("error: $e")
            }
        }
        service?.destroy()
    }

    private fun command(w: List<String>): Boolean {
        val rest = w.drop(1).joinToString(" ")
        when (w[0]) {
            "open" -> {
                val intent = if (w.size > 1) Intent(Intent.ACTION_VIEW, Uri.parse(rest)) else
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                intent.setClass(app, MainActivity::class.java)
                screen?.newIntent(intent) ?: run { screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup() }
            }
            "tap" -> when (w[1]) {
                "ok" -> dialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                "cancel" -> dialog()?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
                else -> view<View>(w[1]).performClick()
            }
            "type" -> {
                val field = if (w[1] == "dialog") shadowOf(dialog()!!).view as EditText
                    else view<EditText>(w[1])
                field.setText(w.getOrElse(2) { "" })
            }
            "pick" -> view<Spinner>(w[1]).setSelection(w[2].toInt())
            "grant", "deny" -> answerPermissions(w[0] == "grant")
            "sms" -> app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(pdu(w[1], w.getOrElse(2) { "" }))).putExtra("format", "3gpp"))
            "notify" -> {
                val (title, text) = w[2].split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                val n = Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
                    .setContentTitle(title).setContentText(text).build()
                val chat = listener ?: Robolectric.buildService(ReplyListener::class.java).create().get().also { listener = it }
                chat.onNotificationPosted(StatusBarNotification(w[1], w[1], notifId++, null, 10_001, 0, n,
                    Process.myUserHandle(), null, System.currentTimeMillis()))
            }
            "radio" -> radioOk = w[1] == "ok"
            "wait" -> {
                val until = System.currentTimeMillis() + (w[1].toDouble() * 1000).toLong()
                while (System.currentTimeMillis() < until) tick()
            }
            "screen" -> { tick(); printScreen() }
            "quit" -> return false
            "" -> {}
            else -> println("unknown command")
        }
        return true
    }

    /** The system's part: started and stopped services, due alarms, radio results, the main looper. */
    private fun tick() {
        val shadowApp = shadowOf(app)
        while (true) {
            val start = shadowApp.nextStartedService ?: break
            if (start.component?.className != GatewayService::class.java.name) continue
            val s = service ?: Robolectric.buildService(GatewayService::class.java, start).create().also { service = it }
            s.startCommand(0, ++startId)
        }
        val stopped = shadowApp.nextStoppedService != null
        if (stopped || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.filter { it.triggerAtTime <= SystemClock.elapsedRealtime() }.forEach { alarms.fireAlarm(it) }
        answerRadio()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        Thread.sleep(100)
    }

    /** Each text the app handed to a SIM gets its sent and delivered results. */
    private fun answerRadio() {
        val base = app.getSystemService(SmsManager::class.java)
        // A real radio reports on every text; here only the last single-part and the last
        // multipart text seen by each of these three managers since the previous tick get results.
        for (manager in listOf(base, base.createForSubscriptionId(1), base.createForSubscriptionId(2))) {
            val shadow = shadowOf(manager)
            shadow.lastSentTextMessageParams?.let {
                shadow.clearLastSentTextMessageParams()
                results(it.destinationAddress, listOf(it.sentIntent), listOf(it.deliveryIntent))
            }
            shadow.lastSentMultipartTextMessageParams?.let {
                shadow.clearLastSentMultipartTextMessageParams()
                results(it.destinationAddress, it.sentIntents, it.deliveryIntents)
            }
        }
    }

    private fun results(to: String, sent: List<android.app.PendingIntent?>, delivered: List<android.app.PendingIntent?>) {
        println("radio: ${sent.size} part(s) to $to ${if (radioOk) "sent and delivered" else "failed"}")
        // Every failed part gets RESULT_ERROR_GENERIC_FAILURE, whereas a real radio also reports
        // other errors such as no service or radio off.
        val code = if (radioOk) Activity.RESULT_OK else SmsManager.RESULT_ERROR_GENERIC_FAILURE
        sent.filterNotNull().forEach { deliver(app, shadowOf(it).savedIntent, code) }
        // Delivery reports follow the sent results at once and never come after a failure; on a
        // real phone they arrive later from the network, if at all.
        if (radioOk) delivered.filterNotNull().forEach { deliver(app, shadowOf(it).savedIntent, Activity.RESULT_OK) }
    }

    private fun answerPermissions(grant: Boolean) {
        val activity = screen?.get() ?: return println("no screen")
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answered) return println("no permission request pending")
        answered = request
        val perms = request.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        // Android shows a rationale after the first refusal and stops asking after the second.
        if (!grant) perms.forEach {
            val n = denials.merge(it, 1, Int::plus)!!
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, n == 1)
        }
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) { result })
        println("${if (grant) "granted" else "denied"}: ${perms.joinToString()}")
    }

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun <T : View> view(name: String): T {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return screen!!.get().requireViewById(id)
    }

    private fun printScreen() {
        val root = screen?.get()?.window?.decorView ?: return println("no screen")
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotEmpty()) {
                val name = if (v.id != View.NO_ID) app.resources.getResourceEntryName(v.id) + ": " else ""
                println("  $name${v.text}")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        dialog()?.let { walk(it.window!!.decorView) }
    }

    companion object {
        /**
         * A status broadcast with the result code the radio attaches, delivered before the next:
         * Robolectric's shared manifest receiver holds one pending result.
         */
        fun deliver(app: Application, intent: Intent, code: Int) {
            app.sendOrderedBroadcast(intent, null, null, null, code, null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** A 3GPP SMS-DELIVER PDU in UCS-2, as the radio hands an incoming text to the phone. */
        fun pdu(from: String, text: String): ByteArray {
            val out = ByteArrayOutputStream()
            val digits = from.filter { it.isDigit() }
            out.write(0x00) // no service centre address
            out.write(0x04) // SMS-DELIVER, no more messages
            out.write(digits.length)
            out.write(if (from.startsWith("+")) 0x91 else 0x81)
            (digits + if (digits.length % 2 == 1) "F" else "").chunked(2).forEach { out.write("${it[1]}${it[0]}".toInt(16)) }
            out.write(0x00) // protocol id
            out.write(0x08) // UCS-2
            val t = LocalDateTime.now()
            // The timestamp is the host's local clock with a zone byte of zero, whereas a real
            // network stamps its own time and zone.
            listOf(t.year % 100, t.monthValue, t.dayOfMonth, t.hour, t.minute, t.second, 0)
                .forEach { out.write((it % 10) shl 4 or (it / 10)) }
            // Text past 70 characters is cut off, whereas a real network hands over a longer text
            // as several concatenated PDUs.
            val body = text.take(70).toByteArray(Charsets.UTF_16BE)
            out.write(body.size)
            out.write(body)
            return out.toByteArray()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(PhoneHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
