/*
 * End-to-end tests, one per job, that drive the real activity, service, receivers and notification
 * listener against a local TestServer. setUp gives each test a fresh store; tearDown destroys any
 * service a test started and stops the server. The helpers pair the phone against the test server,
 * start the service, build the screen with an optional launching intent, read view text and
 * visibility, and press a button in the latest dialog. Pressing a dialog button idles the main
 * looper afterwards, so work the click posts has run before the next assertion.
 */
package com.draberia.gateway

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.draberia.gateway.host.PhoneHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** One test for each job, through the app's own parts as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var app: Application
    /**
     * One server per test. Tests set `answer` to map a path and JSON body to a status and reply,
     * and read the bodies it received with bodies(path).
     */
    private val server = TestServer()
    /**
     * Kept so tearDown can destroy whatever service the test started.
     */
    private var service: ServiceController<GatewayService>? = null

    @Before
    fun setUp() { app = freshStore() }

    @After
    fun tearDown() {
        service?.destroy()
        server.stop()
    }

    private fun paired() = Store.savePairing("t1", "d1", server.url)
    private fun startService() = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        .also { service = it }
    /**
     * setup() runs the activity through create, start and resume, so onCreate handles any link,
     * and the first refresh and permission request happen.
     */
    private fun screen(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun MainActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * idle() runs work the click posts to the main looper, such as the unpair refresh, before the
     * test continues.
     */
    private fun answer(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pairLinkOpensTheAppAndPairs() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("draberia://pair?code=123456"))
        // Checks that the installed app routes the pair link to MainActivity. setClass then
        // targets the activity directly for buildActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        Store.setServer(server.url)
        screen(link.setClass(app, MainActivity::class.java))
        // Pairing runs on a background thread, so the test waits for the success toast instead of
        // checking right away.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.pair_ok) }
        assertEquals("t1", Store.token)
        assertEquals("123456", server.bodies("/pair").single()!!.getString("pairCode"))
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun pairDialogRefusesBadInputAndShowsEachFailure() {
        Store.setServer(server.url)
        val controller = screen()
        val activity = controller.get()
        fun typeCode(code: String) {
            activity.requireViewById<View>(R.id.btnPair).performClick()
            (shadowOf(dialog()).view as EditText).setText(code)
            answer(DialogInterface.BUTTON_POSITIVE)
        }
        // "12345" is refused locally, so no request reaches the server.
        typeCode("12345")
        assertEquals(app.getString(R.string.pair_bad_code), ShadowToast.getTextOfLatestToast())
        server.answer = { _, _ -> 403 to """{"error":"Code expired"}""" }
        typeCode("123 456")
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.pair_failed, "Code expired") }
        // Nothing answers on port 1, so the request fails with an IOException and the network
        // toast appears.
        Store.setServer("http://127.0.0.1:1")
        typeCode("123-456")
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.pair_network) }
        // A link naming another server asks first; cancelling leaves the phone unpaired.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("draberia://pair?code=123456&server=https://other.example")))
        assertEquals(app.getString(R.string.pair_other_server_msg, "https://other.example"), shadowOf(dialog()).message)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(Store.isPaired())
    }

    @Test
    fun pollSendsEachTextFromTheChosenSim() {
        paired()
        readyPhone(app)
        // Long enough, 220 characters, to need more than one SMS part.
        val long = "Your parcel is ready. ".repeat(10)
        server.answer = { path, _ ->
            if (path.endsWith("/poll") && server.bodies("/poll").size == 1) {
                200 to """{"messages":[{"id":"m1","to":"+15551234567","body":"$long"}],"pollMs":2000}"""
            } else 200 to "{}"
        }
        startService()
        waitUntil { shadowOf(sim1(app)).lastSentMultipartTextMessageParams?.destinationAddress == "+15551234567" }
        val params = shadowOf(sim1(app)).lastSentMultipartTextMessageParams
        assertEquals(long, params.parts.joinToString(""))
        // The attempt records as many parts as the SIM was given.
        assertEquals(params.parts.size, Store.getAttempt("m1")!!.parts)
        assertTrue(params.parts.size > 1)
    }

    @Test
    fun sentAndDeliveredResultsBecomeUpdates() {
        readyPhone(app)
        SmsSender.send(app, Api.Msg("m3", "+15551234567", "hello"))
        val ok = shadowOf(sim1(app)).lastSentTextMessageParams
        PhoneHost.deliver(app, shadowOf(ok.sentIntent).savedIntent, Activity.RESULT_OK)
        PhoneHost.deliver(app, shadowOf(ok.deliveryIntent).savedIntent, Activity.RESULT_OK)
        SmsSender.send(app, Api.Msg("m4", "+15557654321", "hello"))
        val bad = shadowOf(sim1(app)).lastSentTextMessageParams
        PhoneHost.deliver(app, shadowOf(bad.sentIntent).savedIntent, SmsManager.RESULT_ERROR_NO_SERVICE)
        assertEquals(listOf(OutItem.update("m3", "sent", 0), OutItem.update("m3", "delivered", 0),
            OutItem.update("m4", "failed", 0, "no_service")), Store.outbox().map { it.copy(at = 0) })
        assertEquals(1, Store.count(Store.Counter.SENT))
        assertEquals(1, Store.count(Store.Counter.FAILED))
        // The delivery report comes first and is reported; the late sent result queues nothing.
        SmsSender.send(app, Api.Msg("m5", "+15551234567", "hello"))
        val late = shadowOf(sim1(app)).lastSentTextMessageParams
        PhoneHost.deliver(app, shadowOf(late.deliveryIntent).savedIntent, Activity.RESULT_OK)
        Store.removeFromOutbox(Store.outbox().map { it.key }.toSet())
        PhoneHost.deliver(app, shadowOf(late.sentIntent).savedIntent, Activity.RESULT_OK)
        assertEquals(emptyList<OutItem>(), Store.outbox())
        assertEquals(2, Store.count(Store.Counter.SENT))
    }

    @Test
    fun reportPostsTheOutboxWithHealth() {
        paired()
        // Paused, so only the report, carrying the update, the inbound reply and the health block,
        // reaches the server.
        Store.setPaused(true)
        Store.enqueue(OutItem.update("m5", "sent", 1))
        Store.enqueue(OutItem.inbound("+15551234567", "Thanks", 2))
        startService()
        waitUntil { Store.outboxSize() == 0 }
        val body = server.bodies("/report").first()!!
        assertEquals("m5", body.getJSONArray("updates").getJSONObject(0).getString("id"))
        assertEquals("Thanks", body.getJSONArray("inbound").getJSONObject(0).getString("body"))
        assertEquals(Device.appVersion, body.getJSONObject("health").getString("appVersion"))
    }

    @Test
    fun smsRepliesFromTextedNumbersAreForwarded() {
        readyPhone(app)
        // Only this number is on the sent list. The second text, from another number, must be
        // dropped.
        Store.recordSent("+15551234567")
        fun sms(from: String, text: String) = app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(PhoneHost.pdu(from, text))).putExtra("format", "3gpp"))
        sms("+15551234567", "Thanks")
        sms("+15550000000", "Who is this?")
        waitUntil { Store.count(Store.Counter.REPLIES) > 0 }
        assertEquals(listOf(OutItem.TYPE_INBOUND to "+15551234567"), Store.outbox().map { it.type to it.from })
        assertEquals("Thanks", Store.outbox().single().body)
    }

    @Test
    fun chatAppRepliesAreForwarded() {
        Store.recordSent("+15551234567")
        val n = Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle("+1 (555) 123-4567").setContentText("On my way").build()
        Robolectric.buildService(ReplyListener::class.java).create().get().onNotificationPosted(
            StatusBarNotification("com.chat", "com.chat", 1, null, 10_001, 0, n, Process.myUserHandle(), null, 5L))
        assertEquals(OutItem.inbound("+15551234567", "On my way", 5L), Store.outbox().single())
        // The log entry names the posting package in parentheses.
        assertTrue(Store.logEntries().last().second.endsWith("(com.chat)"))
    }

    @Test
    fun wakeAlarmStartsTheServiceWhenPaired() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Unpaired, the fired alarm starts no service; after pairing, the same alarm starts it.
        Power.scheduleAlarm(app, 1_000)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        paired()
        Power.scheduleAlarm(app, 1_000)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun revokedPairingStopsTheService() {
        paired()
        readyPhone(app)
        // Every request gets a 401. The service stops itself and clears the pairing, and a new
        // screen then shows "not paired".
        server.answer = { _, _ -> 401 to "{}" }
        val controller = startService()
        waitUntil { shadowOf(controller.get()).isStoppedBySelf }
        assertFalse(Store.isPaired())
        assertEquals(app.getString(R.string.status_not_paired), screen().get().text(R.id.statusText))
    }

    @Test
    fun mainScreenShowsStatusCountersAndLog() {
        paired()
        readyPhone(app)
        // A fresh sync time and no error give "online". The single bumped counter and the queued
        // update show as 1 sent and 1 pending.
        Store.setLastSyncAt(System.currentTimeMillis())
        Store.bump(Store.Counter.SENT)
        Store.enqueue(OutItem.update("m6", "sent", 1))
        Store.log("Sent to somebody")
        val activity = screen().get()
        assertEquals(app.getString(R.string.status_online), activity.text(R.id.statusText))
        assertEquals("1", activity.text(R.id.valSent))
        assertEquals("0", activity.text(R.id.valReplies))
        assertEquals("1", activity.text(R.id.valPending))
        assertEquals(Store.getDeviceName(), activity.text(R.id.valDevice))
        assertTrue(activity.text(R.id.logText).endsWith("Sent to somebody"))
    }

    @Test
    fun pauseStopsSendingAndTheNotificationSaysSo() {
        paired()
        readyPhone(app)
        val activity = screen().get()
        activity.requireViewById<View>(R.id.btnPause).performClick()
        // The click flips the label and the status at once, before the service has started.
        assertEquals(app.getString(R.string.btn_resume), activity.text(R.id.btnPause))
        assertEquals(app.getString(R.string.status_paused), activity.text(R.id.statusText))
        val notification = shadowOf(startService().get()).lastForegroundNotification
        assertEquals(app.getString(R.string.notif_paused), notification.extras.getString(Notification.EXTRA_TEXT))
        // While paused, the service still reports but never polls.
        waitUntil { server.bodies("/report").isNotEmpty() }
        assertTrue(server.bodies("/poll").isEmpty())
    }

    @Test
    fun keepAwakeHoldsALockInsteadOfAlarms() {
        paired()
        readyPhone(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val switch = screen().get().requireViewById<Switch>(R.id.switchKeepAwake)
        // Keep-awake starts switched on in a fresh store. While it is on, the service holds the
        // lock and schedules no alarms.
        assertTrue(switch.isChecked)
        startService()
        waitUntil { server.bodies("/report").isNotEmpty() }
        assertTrue(Power.isKeepingAwake())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Switching it off releases the lock and schedules an alarm instead.
        switch.performClick()
        waitUntil { !Power.isKeepingAwake() && alarms.scheduledAlarms.isNotEmpty() }
    }

    @Test
    fun advancedSettingsCheckAndSave() {
        readyPhone(app)
        val activity = screen().get()
        activity.requireViewById<View>(R.id.advToggle).performClick()
        assertTrue(activity.shown(R.id.advBody))
        assertEquals(Store.getDeviceName(), activity.text(R.id.editName))
        val editServer = activity.requireViewById<EditText>(R.id.editServer)
        editServer.setText("http://gw.example")
        activity.requireViewById<View>(R.id.btnSaveAdv).performClick()
        assertEquals(app.getString(R.string.server_invalid), editServer.error)
        // The refused http address leaves the stored server at its default.
        assertEquals(DEFAULT_SERVER, Store.server)
        editServer.setText("https://gw.example/")
        activity.requireViewById<EditText>(R.id.editName).setText("  Shop phone ")
        val sims = activity.requireViewById<Spinner>(R.id.simSpinner)
        assertEquals(listOf(app.getString(R.string.sim_default), "SIM 1: Carrier"),
            (0 until sims.count).map { sims.getItemAtPosition(it) })
        // subId is set to -1 first, so the 1 asserted below can only come from the spinner choice.
        Store.setSubId(-1)
        sims.setSelection(1)
        activity.requireViewById<View>(R.id.btnSaveAdv).performClick()
        assertEquals("https://gw.example", Store.server)
        assertEquals("Shop phone", Store.getDeviceName())
        assertEquals(1, Store.subId)
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unpairClearsThePairingAndStopsTheService() {
        paired()
        val activity = screen().get()
        activity.requireViewById<View>(R.id.btnUnpair).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(Store.isPaired())
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(app.getString(R.string.status_not_paired), activity.text(R.id.statusText))
        assertTrue(activity.shown(R.id.btnPair))
    }

    @Test
    fun permissionRowsAskForWhatIsMissing() {
        val activity = screen().get()
        val missing = Device.missingPermissions(app)
        assertEquals(missing, shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val rows = activity.requireViewById<LinearLayout>(R.id.permRows)
        // The first row is Send SMS, marked required, since it is not granted yet.
        assertEquals("Send SMS: required", (rows.getChildAt(0) as TextView).text.toString())
        assertTrue(activity.shown(R.id.permCard))
        activity.requireViewById<View>(R.id.btnBattery).performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        // The last row is the chat-replies row; tapping it opens the notification listener
        // settings.
        rows.getChildAt(rows.childCount - 1).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app).grantPermissions(*missing.toTypedArray())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // The result handler is called directly after the grants, as the system would call it, so
        // the rows redraw.
        activity.onRequestPermissionsResult(1, missing.toTypedArray(), IntArray(missing.size))
        assertEquals("Send SMS: ✓", (rows.getChildAt(0) as TextView).text.toString())
        // The battery row follows the runtime permission rows, which on this fresh phone are
        // exactly the missing ones, so it sits at index missing.size.
        assertEquals(app.getString(R.string.perm_battery) + ": " + app.getString(R.string.battery_ok),
            (rows.getChildAt(missing.size) as TextView).text.toString())
        assertFalse(activity.shown(R.id.btnFixPerms))
        assertFalse(activity.shown(R.id.batteryWarning))
    }

    @Test
    fun smsLockShowsOnceAndroidStopsAsking() {
        val sms = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        val activity = screen().get()
        assertFalse(activity.shown(R.id.lockedCard))
        // With the rationale still shown, a denial does not lock. Once Android stops showing it,
        // the next denial locks.
        sms.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        activity.onRequestPermissionsResult(1, sms, denied)
        assertFalse(Store.getSmsLocked())
        sms.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        activity.onRequestPermissionsResult(1, sms, denied)
        assertTrue(activity.shown(R.id.lockedCard))
        activity.requireViewById<View>(R.id.btnOpenAppSettings).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}",
            settings.action to settings.dataString)
        activity.requireViewById<View>(R.id.btnTryAgain).performClick()
        assertEquals(sms.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*sms)
        // After both SMS permissions are granted, the next result clears the lock and hides the
        // card.
        activity.onRequestPermissionsResult(1, sms, IntArray(2))
        assertFalse(Store.getSmsLocked())
        assertFalse(activity.shown(R.id.lockedCard))
    }
}
