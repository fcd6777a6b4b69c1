/*
 * Pins down the gateway's phone-free rules with plain JUnit assertions. The areas covered are
 * deep-link and typed-code parsing, number normalisation and masking, the dedup and sent-list time
 * windows, outbox merging and the report body, OutItem JSON forms, and poll and backoff bounds.
 * Most tests call the rule objects directly with fixed timestamps, so each window is checked at
 * its exact edge. Only the last test goes over HTTP, to a TestServer on localhost whose answer
 * lambda is swapped before each call, so every assertion sees the status and body set just above
 * it.
 */
package com.draberia.gateway

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, in the parts that need no phone. */
class RulesTest {
    @Test
    fun deepLinkTakesLinksAndCodesAndRefusesTheRest() {
        // The scheme matches in any case, and the percent-encoded server is decoded and loses its
        // trailing slash.
        assertEquals(PairLink("123456", "https://gw.example"),
            DeepLink.parse("DRABERIA://pair?code=123456&server=https%3A%2F%2Fgw.example%2F"))
        // A plain-http server is dropped to null while the code itself is still accepted.
        assertEquals(PairLink("123456", null), DeepLink.parse("draberia://pair?code=123456&server=http://gw.example"))
        // Typed input is trimmed and the dash removed, giving the same link with no server.
        assertEquals(PairLink("123456", null), DeepLink.parseUserInput(" 123-456 "))
        // An empty query part before code= does not stop the code being found.
        assertEquals(PairLink("654321", null), DeepLink.parseUserInput("draberia://pair?&code=654321"))
        // Each bad input is also the assertion message, so a failure names it: five digits,
        // another host, another scheme, empty and null all give null.
        for (bad in listOf("draberia://pair?code=12345", "draberia://other?code=123456", "https://pair?code=123456", "", null)) {
            assertNull(bad, DeepLink.parse(bad))
        }
        // A letter anywhere in a typed code refuses it.
        assertNull(DeepLink.parseUserInput("12345a"))
        // Whitespace and the trailing slash go, but the path stays.
        assertEquals("https://gw.example/api", DeepLink.normalizeServer(" https://gw.example/api/ "))
        // Plain http, a missing host, a query and a fragment each make the server unusable.
        for (bad in listOf("http://gw.example", "https://", "https://gw.example?x=1", "https://gw.example#top")) {
            assertNull(bad, DeepLink.normalizeServer(bad))
        }
    }

    @Test
    fun numbersBecomeE164OrNothing() {
        // A number written with + needs no region; the trunk 0 after 972 is dropped, so "+972
        // 050-123-4567" becomes +972501234567.
        assertEquals("+972501234567", PhoneNorm.normalize("+972 050-123-4567", null))
        // The region is accepted in lower case, and the national 0 becomes +972.
        assertEquals("+972501234567", PhoneNorm.normalize("050-1234567", "il"))
        // The 00 international prefix turns into +.
        assertEquals("+447911123456", PhoneNorm.normalize("00447911123456", "GB"))
        // Letters give null even though the lambda would answer with a number.
        assertNull(PhoneNorm.normalize("555 CALL NOW", "US") { _, _ -> "+15551234567" })
        // For a national US number the lambda's answer is what comes back.
        assertEquals("+15551234567", PhoneNorm.normalize("(555) 123-4567", "US") { _, _ -> "+15551234567" })
        // A lambda that throws gives null rather than an exception.
        assertNull(PhoneNorm.normalize("(555) 123-4567", "US") { _, _ -> error("no region data") })
        // An empty region gives null even with a working lambda.
        assertNull(PhoneNorm.normalize("(555) 123-4567", "") { _, _ -> "+15551234567" })
        // For this 13-character number the first six and last four characters stay and the three
        // between become dots.
        assertEquals("+97250•••4567", PhoneNorm.mask("+972501234567"))
        // Eight characters are returned as they are, unmasked.
        assertEquals("12345678", PhoneNorm.mask("12345678"))
        // The tel: prefix, spaces and brackets are stripped from the notification's sender.
        assertEquals("+15551234567", NotifSender.phoneIn("tel:+1 (555) 123-4567"))
        // A name with no digits yields no number.
        assertNull(NotifSender.phoneIn("Alice"))
        // Five digits are not taken as a phone number.
        assertNull(NotifSender.phoneIn("12-34-5"))
    }

    @Test
    fun dedupAndSentListWindows() {
        // The key ignores case, surrounding whitespace and line breaks or runs of spaces inside
        // the text.
        assertEquals(InboundDedup.key("+1", "hi there"), InboundDedup.key("+1", " Hi \n THERE "))
        val seen = mutableMapOf<String, Long>()
        // The first sighting answers false and records time 0 for the key.
        assertFalse(InboundDedup.seen(seen, "k", 0))
        // Exactly WINDOW_MS later still counts as seen, so the window's edge is inclusive.
        assertTrue(InboundDedup.seen(seen, "k", InboundDedup.WINDOW_MS))
        // One millisecond past the window the key counts as new again.
        assertFalse(InboundDedup.seen(seen, "k", InboundDedup.WINDOW_MS + 1))
        assertEquals(seen, InboundDedup.fromJson(InboundDedup.toJson(seen)))
        // Text that is not JSON gives an empty, usable list rather than an error.
        val sent = SentList.fromJson("not json")
        SentList.record(sent, "+1", 0)
        assertTrue(SentList.contains(sent, "+1", SentList.WINDOW_MS))
        assertFalse(SentList.contains(sent, "+1", SentList.WINDOW_MS + 1))
        // A null number is never reported as already sent.
        assertFalse(SentList.contains(sent, null, 0))
        // By the time +2 is recorded, +1's entry from time 0 is older than the window, so only +2
        // comes back from the round trip.
        SentList.record(sent, "+2", SentList.WINDOW_MS + 1)
        assertEquals(mapOf("+2" to SentList.WINDOW_MS + 1), SentList.fromJson(SentList.toJson(sent)))
    }

    @Test
    fun outboxMergesCapsRemovesAndSplitsTheReport() {
        val update = OutItem.update("m1", "sent", 1)
        val reply = OutItem.inbound("+1", "hi", 2)
        val items = OutboxLogic.merge(listOf(update), reply)
        // An item whose key (id and state) is already queued leaves the very same list object,
        // even with a different time.
        assertSame(items, OutboxLogic.merge(items, OutItem.update("m1", "sent", 9)))
        val full = (1..OutboxLogic.MAX_ITEMS).map { OutItem.update("m$it", "sent", 0) }
        // A full outbox drops its oldest item, so m1 goes, m2 is now first and the new item is
        // last.
        assertEquals(listOf("m2", "new"), OutboxLogic.merge(full, OutItem.update("new", "sent", 0)).let { listOf(it.first().id, it.last().id) })
        assertEquals(listOf(reply), OutboxLogic.removeKeys(items, setOf(update.key)))
        // The report splits items into an updates array and an inbound array and carries the
        // health object as given.
        val body = OutboxLogic.reportBody(items, JSONObject().put("battery", 50))
        assertEquals("m1", body.getJSONArray("updates").getJSONObject(0).getString("id"))
        assertEquals("+1", body.getJSONArray("inbound").getJSONObject(0).getString("from"))
        assertEquals(50, body.getJSONObject("health").getInt("battery"))
        assertFalse(OutboxLogic.reportBody(items, null).has("health"))
        assertEquals(items, OutboxLogic.fromJson(OutboxLogic.toJson(items)))
        // An entry missing its fields is skipped while the valid one after it is kept.
        assertEquals(listOf(reply), OutboxLogic.fromJson("""[{"type":"update"},${reply.toJson()}]"""))
        // Unparseable JSON gives an empty outbox rather than throwing.
        assertEquals(emptyList<OutItem>(), OutboxLogic.fromJson("[oops"))
    }

    @Test
    fun outItemJsonRoundTripsAndWireShapes() {
        val failed = OutItem.update("m1", "failed", 5, "no_service")
        val empty = OutItem.inbound("+1", "", 6)
        assertEquals(failed, OutItem.fromJson(failed.toJson()))
        assertEquals(empty, OutItem.fromJson(empty.toJson()))
        // An object with no type cannot be read back.
        assertNull(OutItem.fromJson(JSONObject().put("at", 1)))
        // A time that is not a number also makes the item unreadable.
        assertNull(OutItem.fromJson(JSONObject().put("type", "update").put("at", "soon")))
        // The wire form of an update has no type field and keeps the error code.
        assertEquals("""{"id":"m1","state":"failed","error":"no_service","at":5}""", failed.toWire().toString())
        assertEquals("""{"from":"+1","body":"","at":6}""", empty.toWire().toString())
        // An update's key joins u, the id and the state with bars, which is what merge and
        // removeKeys compare.
        assertEquals("u|m1|failed", failed.key)
    }

    @Test
    fun pollIntervalAndBackoffStayInBounds() {
        assertEquals(PollMs.DEFAULT, PollMs.clamp(null))
        assertEquals(PollMs.MIN, PollMs.clamp(1))
        assertEquals(PollMs.MAX, PollMs.clamp(Long.MAX_VALUE))
        // Each backoff step doubles the delay.
        assertEquals(2 * Backoff.START, Backoff.next(Backoff.START))
        // A step that would pass MAX stops at MAX.
        assertEquals(Backoff.MAX, Backoff.next(Backoff.MAX - 1))
    }

    @Test
    fun apiAnswersPollAndPair() {
        val server = TestServer()
        try {
            // The base URL is given with a trailing slash.
            val api = Api(server.url + "/", "t1")
            server.answer = { _, _ -> 401 to "{}" }
            // A 401 is told apart from other failures by its own exception type.
            assertThrows(UnauthorizedException::class.java) { api.poll() }
            server.answer = { _, _ -> 503 to """{"error":"busy"}""" }
            // Other HTTP errors become IOException with the status and the server's error text.
            assertEquals("poll HTTP 503: busy", assertThrows(IOException::class.java) { api.poll() }.message)
            server.answer = { _, _ -> 200 to """{"messages":[{"id":"a","to":"+1","body":"x"},{"to":"+2"}],"pollMs":1}""" }
            // A message without an id is dropped, and pollMs 1 is raised to MIN.
            assertEquals(Api.Polled(listOf(Api.Msg("a", "+1", "x")), PollMs.MIN), api.poll())
            server.answer = { _, _ -> 200 to "not json" }
            // A 200 whose body is not JSON gives no messages and the default interval instead of
            // an error.
            assertEquals(Api.Polled(emptyList(), PollMs.DEFAULT), api.poll())
            fun pairError() = assertThrows(Api.PairException::class.java) { api.pair("123456", "n", "m", "v", "US") }.message
            server.answer = { _, _ -> 400 to """{"error":"Wrong code"}""" }
            // The server's error text becomes the pairing message.
            assertEquals("Wrong code", pairError())
            server.answer = { _, _ -> 500 to "" }
            // An empty error body falls back to the HTTP status.
            assertEquals("HTTP 500", pairError())
            server.answer = { _, _ -> 200 to """{"deviceId":"d1"}""" }
            // A success answer without a token is refused.
            assertEquals("bad server answer", pairError())
            server.answer = { _, _ -> 200 to """{"token":"t2","deviceId":"d2"}""" }
            // The third field is null when the server's answer leaves it out.
            assertEquals(Api.Paired("t2", "d2", null), api.pair("123456", "n", "m", "v", "US"))
            // The last pair() argument reaches the server as simCountry.
            assertEquals("US", server.bodies("/pair").last()!!.getString("simCountry"))
        } finally {
            server.stop()
        }
    }
}
