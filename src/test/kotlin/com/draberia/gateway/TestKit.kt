/*
 * Test helpers: a gateway server on this machine for one test, a fresh Store for each test, a
 * phone with one ready SIM, and waiting on the gateway's own threads.
 */
package com.draberia.gateway

import android.Manifest
import android.app.Application
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The gateway server's part: answers each request through [answer] and keeps what it was sent. */
class TestServer {
    val requests = CopyOnWriteArrayList<Pair<String, JSONObject?>>()
    @Volatile var answer: (path: String, body: JSONObject?) -> Pair<Int, String> = { path, _ ->
        when {
            path.endsWith("/pair") -> 200 to """{"token":"t1","deviceId":"d1"}"""
            path.endsWith("/poll") -> 200 to """{"messages":[],"pollMs":2000}"""
            else -> 200 to "{}"
        }
    }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isEmpty()) null else JSONObject(text)
            requests.add(ex.requestURI.path to body)
            val (code, reply) = answer(ex.requestURI.path, body)
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"

    /** The bodies sent to the path ending in [suffix], oldest first. */
    fun bodies(suffix: String) = requests.filter { it.first.endsWith(suffix) }.map { it.second }

    fun stop() = http.stop(0)
}

/** Store keeps the first test's files for the whole JVM; each test opens its own app's. */
fun freshStore(): Application {
    val app = RuntimeEnvironment.getApplication()
    Store::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    Store.init(app)
    return app
}

/** One ready SIM (subscription 1) in the US, chosen for sending, with the SMS and phone permissions. */
fun readyPhone(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_PHONE_STATE)
    shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
        SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Carrier").buildSubscriptionInfo()))
    shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
        setSimState(TelephonyManager.SIM_STATE_READY)
        setSimCountryIso("us")
    }
    Store.setSubId(1)
}

fun sim1(app: Application): SmsManager = app.getSystemService(SmsManager::class.java).createForSubscriptionId(1)

/** Waits up to 15 s for the gateway's threads, running the main looper meanwhile. */
fun waitUntil(what: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (what()) return
        Thread.sleep(50)
    }
    fail("timed out")
}
