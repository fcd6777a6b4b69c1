/*
 * The main screen: status, today's counters and the log, refreshed while shown, and the settings.
 * Pairing takes a code or a link typed in a dialog, or a pair link the app was opened with. Every
 * change goes through Store, and the gateway service is started or woken where it changes what the
 * service does.
 */
package com.draberia.gateway

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.IOException

class MainActivity : Activity() {

    /**
     * The handler runs on the main looper, so every refresh that ticker posts runs on the UI
     * thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Redraws the screen, then posts itself again REFRESH_MS (2 s) later. onResume starts the loop
     * and onPause removes it, so the screen refreshes every 2 seconds only while it is shown.
     */
    private val ticker = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, REFRESH_MS) }
    }
    /**
     * The SIM list behind the spinner, read in fillAdvanced. Spinner position 0 is the "default"
     * entry, so position n stands for sims[n - 1]; saveAdvanced relies on this list matching the
     * spinner's entries.
     */
    private var sims: List<Device.Sim> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store must be ready before setContentView and before any listener or refresh reads it.
        Store.init(this)
        setContentView(R.layout.activity_main)

        requireViewById<Button>(R.id.btnPair).setOnClickListener { askPairCode() }
        // Flips the pause flag and wakes the service with POLL, so the change takes effect without
        // waiting for the next cycle. refresh then updates the button label and the status at
        // once.
        requireViewById<Button>(R.id.btnPause).setOnClickListener {
            Store.setPaused(!Store.paused)
            Store.log(if (Store.paused) "Paused" else "Resumed")
            GatewayService.wake(GatewayService.Wake.POLL)
            refresh()
        }
        // Unpairing is confirmed first. Cancel changes nothing; the positive button clears the
        // pairing, stops the service and redraws the screen as unpaired.
        requireViewById<Button>(R.id.btnUnpair).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.unpair_title)
                .setMessage(R.string.unpair_msg)
                .setPositiveButton(R.string.btn_unpair) { _, _ ->
                    Store.clearPairing()
                    Store.log("Unpaired")
                    GatewayService.stop(this)
                    refresh()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        // The switch starts from the stored value. Each change is saved and the service is woken
        // so it picks the new setting up.
        requireViewById<Switch>(R.id.switchKeepAwake).apply {
            isChecked = Store.keepAwake
            setOnCheckedChangeListener { _, on ->
                Store.setKeepAwake(on)
                GatewayService.wake(GatewayService.Wake.POLL)
            }
        }
        // Every time the panel opens, its fields are refilled from Store, so edits that were not
        // saved are lost when it is closed and reopened.
        requireViewById<View>(R.id.advToggle).setOnClickListener {
            val body = requireViewById<View>(R.id.advBody)
            body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if (body.visibility == View.VISIBLE) fillAdvanced()
        }
        requireViewById<Button>(R.id.btnSaveAdv).setOnClickListener { saveAdvanced() }
        // The permission list is read at tap time, so the request covers only what is still
        // missing.
        requireViewById<Button>(R.id.btnFixPerms).setOnClickListener { requestMissing(Device.missingPermissions(this)) }
        requireViewById<Button>(R.id.btnBattery).setOnClickListener {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        requireViewById<Button>(R.id.btnOpenAppSettings).setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
        // "Try again" asks again for the two SMS permissions only, the ones the locked card is
        // about.
        requireViewById<Button>(R.id.btnTryAgain).setOnClickListener { requestMissing(SMS_PERMISSIONS.toList()) }

        // The first start offers every missing permission once.
        if (!Store.getPermsAsked()) {
            // The flag is set before the request, so the offer is made once even if the system
            // dialog is dismissed without an answer.
            Store.setPermsAsked(true)
            requestMissing(Device.missingPermissions(this))
        }
        // Handles a pair link that started the activity. A link that reaches an activity already
        // running arrives through onNewIntent instead.
        handleLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see this link rather than the one the
        // activity was created with.
        setIntent(intent)
        handleLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume, so coming back from system settings with the SMS permissions
        // granted clears the lock before the first refresh.
        checkSmsLock()
        GatewayService.start(this)
        // post rather than postDelayed, so the first refresh happens right away.
        handler.post(ticker)
    }

    override fun onPause() {
        // Stops the refresh loop while the screen is hidden. Without this it would keep reposting
        // itself.
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    // ── Pairing ──

    private fun handleLink(intent: Intent?) {
        // Only VIEW intents that carry data are pair links. A plain launch, or a relaunch with no
        // data, does nothing here.
        if (intent?.action != Intent.ACTION_VIEW || intent.data == null) return
        val link = DeepLink.parse(intent.dataString)
        // A link DeepLink cannot parse gets the same "bad code" toast as a mistyped code.
        if (link == null) toast(getString(R.string.pair_bad_code)) else pairWith(link)
    }

    /**
     * The typed text goes through DeepLink.parseUserInput. The tests show "12345" refused locally,
     * while "123 456" and "123-456" are sent to the server.
     */
    private fun askPairCode() {
        val input = EditText(this).apply { setHint(R.string.pair_hint) }
        AlertDialog.Builder(this)
            .setTitle(R.string.pair_title)
            .setMessage(R.string.pair_msg)
            .setView(input)
            .setPositiveButton(R.string.pair_go) { _, _ ->
                val link = DeepLink.parseUserInput(input.text.toString())
                if (link == null) toast(getString(R.string.pair_bad_code)) else pairWith(link)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** A link naming another server than the saved one is confirmed first. */
    private fun pairWith(link: PairLink) {
        // With no server in the link, or the saved one, pairing goes ahead at once against
        // Store.server. A different server needs confirmation, and cancelling leaves the phone
        // unpaired.
        val server = link.server
        if (server == null || server == Store.server) { pair(link.code, Store.server); return }
        AlertDialog.Builder(this)
            .setTitle(R.string.pair_other_server_title)
            .setMessage(getString(R.string.pair_other_server_msg, server))
            .setPositiveButton(R.string.continue_) { _, _ -> pair(link.code, server) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The request runs on its own thread. Every outcome becomes a message string there, and only
     * the toast and the refresh are posted back to the UI thread.
     */
    private fun pair(code: String, server: String) {
        toast(getString(R.string.pairing))
        val name = Store.getDeviceName()
        val country = Device.simCountry(this)
        Thread {
            val message = try {
                // A null model becomes an empty string. The name and SIM country are read on the
                // UI thread before the thread starts.
                val paired = Api(server, null).pair(code, name, Build.MODEL ?: "", Device.appVersion, country)
                // A server returned by the pairing response wins; otherwise the server that was
                // asked is saved.
                Store.savePairing(paired.token, paired.deviceId, paired.server ?: server)
                Store.log("Paired as $name")
                GatewayService.start(this)
                getString(R.string.pair_ok)
            } catch (e: Api.PairException) {
                getString(R.string.pair_failed, e.message)
            } catch (e: IOException) {
                getString(R.string.pair_network)
            }
            runOnUiThread { toast(message); refresh() }
        }.start()
    }

    // ── Advanced settings ──

    private fun fillAdvanced() {
        requireViewById<EditText>(R.id.editName).setText(Store.getDeviceName())
        requireViewById<EditText>(R.id.editServer).setText(Store.server)
        sims = Device.sims(this)
        val spinner = requireViewById<Spinner>(R.id.simSpinner)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            listOf(getString(R.string.sim_default)) + sims.map { it.label })
        // indexOfFirst gives -1 when no SIM matches, and the +1 turns that into position 0, the
        // default entry. A stored subId matching sims[0] selects position 1.
        spinner.setSelection(sims.indexOfFirst { it.subId == Store.subId } + 1)
    }

    private fun saveAdvanced() {
        val editServer = requireViewById<EditText>(R.id.editServer)
        val server = DeepLink.normalizeServer(editServer.text.toString())
        if (server == null) { editServer.error = getString(R.string.server_invalid); return }
        if (server != Store.server) {
            Store.setServer(server)
            // The note appears only when the server really changed, not on every save.
            toast(getString(R.string.server_change_note))
        }
        // Saved as typed. The tests show "  Shop phone " read back as "Shop phone".
        Store.setDeviceName(requireViewById<EditText>(R.id.editName).text.toString())
        val pick = requireViewById<Spinner>(R.id.simSpinner).selectedItemPosition
        // Position 0, or any position past the list, saves -1. Position 1 saves sims[0].subId.
        Store.setSubId(if (pick > 0 && pick <= sims.size) sims[pick - 1].subId else -1)
        GatewayService.wake(GatewayService.Wake.POLL)
        toast(getString(R.string.saved))
        refresh()
    }

    // ── Permissions ──

    private fun requestMissing(perms: List<String>) {
        // An empty list sends no request, so no empty permission dialog appears.
        if (perms.isEmpty()) return
        requestPermissions(perms.toTypedArray(), REQ_PERMS)
    }

    /**
     * The request code is not checked. Every permission that got an answer is marked as asked,
     * then the lock, the service and the screen are updated from the new grant state.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Asked counts once answered: onResume runs before the request's dialog does.
        permissions.forEach { Store.markAsked(it) }
        checkSmsLock()
        GatewayService.wake(GatewayService.Wake.POLL)
        refresh()
    }

    /** Locked once an SMS permission was asked for, denied, and Android shows no rationale any more. */
    private fun checkSmsLock() {
        // Lists the SMS permissions not held. If none are missing, the lock is cleared. If one was
        // asked for before and Android no longer shows a rationale, the lock is set. Otherwise the
        // stored lock stays as it was. In the test, a first denial with rationale stays unlocked
        // and a second without rationale locks.
        val denied = SMS_PERMISSIONS.filterNot { Device.has(this, it) }
        if (denied.isEmpty()) Store.setSmsLocked(false)
        else if (denied.any { Store.wasAsked(it) && !shouldShowRequestPermissionRationale(it) }) Store.setSmsLocked(true)
    }

    /**
     * A missing PowerManager counts as not exempt.
     */
    private fun ignoringBattery() =
        getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true

    private fun chatRepliesAllowed() = getSystemService(NotificationManager::class.java)
        ?.isNotificationListenerAccessGranted(ComponentName(this, ReplyListener::class.java)) == true

    /**
     * Rebuilds every row on each refresh. It returns true if any row, the optional ones included,
     * is not granted.
     */
    private fun fillPermRows(): Boolean {
        val rows = requireViewById<LinearLayout>(R.id.permRows)
        rows.removeAllViews()
        var missing = false
        // A granted row shows its done label, a tick unless another is passed. Any other row shows
        // its state text and marks the result as missing. Only rows given onTap are clickable.
        fun row(label: Int, granted: Boolean, state: String, done: Int = R.string.granted_tick, onTap: (() -> Unit)? = null) {
            if (!granted) missing = true
            rows.addView(TextView(this).apply {
                text = "${getString(label)}: ${if (granted) getString(done) else state}"
                setPadding(0, 8, 0, 8)
                onTap?.let { tap -> setOnClickListener { tap() } }
            })
        }
        // SMS permissions read "required" and all others "optional". A permission missing from
        // PERM_LABELS falls back to the notification label.
        for (perm in Device.allRuntimePermissions()) {
            val required = perm in SMS_PERMISSIONS
            row(PERM_LABELS[perm] ?: R.string.perm_notif, Device.has(this, perm),
                getString(if (required) R.string.required else R.string.optional))
        }
        row(R.string.perm_battery, ignoringBattery(), getString(R.string.optional), R.string.battery_ok) {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        // The chat-replies row is added last; the permissions test taps the last row to open the
        // notification listener settings.
        row(R.string.perm_chat_replies, chatRepliesAllowed(), getString(R.string.optional)) {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        return missing
    }

    // ── Status ──

    private fun refresh() {
        // The first condition that holds decides the status, in this order: not paired, cannot
        // send, paused, no SIM, never synced or an error stored, otherwise online. For example, a
        // paired phone that is paused and has no SIM shows "paused".
        val paired = Store.isPaired
        val (status, hint, color) = when {
            !paired -> Triple(R.string.status_not_paired, R.string.status_hint_not_paired, R.color.grey)
            !Device.canSend(this) -> Triple(R.string.status_no_permission, R.string.status_hint_no_permission, R.color.red)
            Store.paused -> Triple(R.string.status_paused, R.string.status_hint_paused, R.color.amber)
            !Device.simReady(this) -> Triple(R.string.status_no_sim, R.string.status_hint_no_sim, R.color.red)
            // A lastSyncAt of 0 means no sync yet. Even after a sync, a stored error keeps the
            // status at "connecting".
            Store.getLastSyncAt() == 0L || Store.getLastError() != null ->
                Triple(R.string.status_connecting, R.string.status_hint_connecting, R.color.amber)
            else -> Triple(R.string.status_online, R.string.status_hint_online, R.color.green)
        }
        requireViewById<View>(R.id.statusDot).backgroundTintList = ColorStateList.valueOf(getColor(color))
        requireViewById<TextView>(R.id.statusText).setText(status)
        requireViewById<TextView>(R.id.statusHint).setText(hint)
        val error = Store.getLastError()
        requireViewById<TextView>(R.id.lastError).apply {
            // The problem line appears only when paired and an error is stored.
            visibility = if (paired && error != null) View.VISIBLE else View.GONE
            text = getString(R.string.last_problem, error)
        }

        requireViewById<TextView>(R.id.valDevice).text = Store.getDeviceName()
        val sync = Store.getLastSyncAt()
        requireViewById<TextView>(R.id.valSync).text =
            if (sync == 0L) getString(R.string.never) else DateFormat.getTimeFormat(this).format(sync)
        requireViewById<TextView>(R.id.valSent).text = Store.count(Store.Counter.SENT).toString()
        requireViewById<TextView>(R.id.valFailed).text = Store.count(Store.Counter.FAILED).toString()
        requireViewById<TextView>(R.id.valReplies).text = Store.count(Store.Counter.REPLIES).toString()
        requireViewById<TextView>(R.id.valPending).text = Store.outboxSize().toString()

        requireViewById<View>(R.id.btnPair).visibility = if (paired) View.GONE else View.VISIBLE
        requireViewById<View>(R.id.btnUnpair).visibility = if (paired) View.VISIBLE else View.GONE
        requireViewById<Button>(R.id.btnPause).apply {
            visibility = if (paired) View.VISIBLE else View.GONE
            setText(if (Store.paused) R.string.btn_resume else R.string.btn_pause)
        }

        // The card depends on every row, the optional battery and chat rows included. The Fix
        // button depends only on the runtime permissions Device reports missing.
        requireViewById<View>(R.id.permCard).visibility = if (fillPermRows()) View.VISIBLE else View.GONE
        requireViewById<View>(R.id.btnFixPerms).visibility =
            if (Device.missingPermissions(this).isEmpty()) View.GONE else View.VISIBLE
        requireViewById<View>(R.id.batteryWarning).visibility = if (ignoringBattery()) View.GONE else View.VISIBLE
        requireViewById<View>(R.id.lockedCard).visibility = if (Store.getSmsLocked()) View.VISIBLE else View.GONE

        val log = Store.logEntries()
        // The log is reversed so the newest entry comes first. Each line is the time as HH:mm:ss,
        // two spaces, then the message.
        requireViewById<TextView>(R.id.logText).text = if (log.isEmpty()) getString(R.string.log_empty)
            else log.asReversed().joinToString("\n") { (t, m) -> "${DateFormat.format("HH:mm:ss", t)}  $m" }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        private const val REQ_PERMS = 1
        private const val REFRESH_MS = 2_000L
        // The two required permissions. They decide the "required" labels, the lock check and the
        // "Try again" request.
        private val SMS_PERMISSIONS = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
        // Labels for the runtime permission rows; any permission not listed here gets the
        // notification label.
        private val PERM_LABELS = mapOf(
            Manifest.permission.SEND_SMS to R.string.perm_sms_send,
            Manifest.permission.RECEIVE_SMS to R.string.perm_sms_receive,
            Manifest.permission.READ_PHONE_STATE to R.string.perm_phone,
        )
    }
}
