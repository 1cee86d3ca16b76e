/*
 * Checks four parts of XrayConfigBuilder's JSON handling: which config texts validateConfig
 * accepts, how extractXrayConfig makes sure of a socks inbound on port 10808, in which order
 * extractServerHostname looks for a server address, and how removeNullValues prunes nulls in
 * place.
 */
package com.jalravel.duality.xray

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayConfigBuilderTest {
    private val builder = XrayConfigBuilder()

    @Test
    fun validateConfigChecksOnlyTheShape() {
        assertFalse(builder.validateConfig(" \n"))
        assertFalse(builder.validateConfig("{\"outbounds\":"))
        assertFalse(builder.validateConfig("""{"inbounds":[]}"""))
        // A top-level protocol does not rescue an outbounds array that is empty.
        assertFalse(builder.validateConfig("""{"protocol":"vmess","outbounds":[]}"""))
        // Outbounds must be an array, not a single object.
        assertFalse(builder.validateConfig("""{"outbounds":{"protocol":"vmess"}}"""))
        // Without outbounds, a top-level protocol is enough; the protocol's value is not checked,
        // as vmess and vless both pass.
        assertTrue(builder.validateConfig("""{"protocol":"vmess"}"""))
        assertTrue(builder.validateConfig("""{"outbounds":[{"protocol":"vless"}]}"""))
    }

    @Test
    fun socksInboundOn10808IsEnsuredFirst() {
        fun inbounds(json: String) = builder.extractXrayConfig(JSONObject(json)).getJSONArray("inbounds")

        // A socks inbound on another port does not count.
        val added = inbounds("""{"inbounds":[{"protocol":"socks","port":1080}]}""")
        assertEquals(2, added.length())
        // The added inbound goes first, and the existing one follows unchanged.
        assertEquals(10808, added.getJSONObject(0).getInt("port"))
        assertEquals(1080, added.getJSONObject(1).getInt("port"))

        val kept = inbounds("""{"inbounds":[{"protocol":"socks","port":10808,"tag":"mine"}]}""")
        assertEquals(1, kept.length())
        assertEquals("mine", kept.getJSONObject(0).getString("tag"))

        assertEquals("socks", inbounds("{}").getJSONObject(0).getString("tag"))
        // An entry that is not an object makes the call throw.
        assertThrows(IllegalArgumentException::class.java) { inbounds("""{"inbounds":[1]}""") }
    }

    @Test
    fun serverHostnameLooksAtOutboundThenAddressThenSettings() {
        fun hostname(json: String) = builder.extractServerHostname(JSONObject(json))

        assertEquals("a.example", hostname(
            """{"address":"b.example","outbounds":[{"settings":{"vnext":[{"address":"a.example"}]}}]}"""))
        assertEquals("s.example", hostname("""{"outbounds":[{"settings":{"servers":[{"address":"s.example"}]}}]}"""))
        // An outbounds key, even with an empty array, stops the fallback to the top-level address.
        assertEquals("Unknown Server", hostname("""{"outbounds":[],"address":"b.example"}"""))
        // The top-level address wins over the top-level settings.
        assertEquals("b.example", hostname("""{"address":"b.example","settings":{"vnext":[{"address":"c.example"}]}}"""))
        assertEquals("c.example", hostname("""{"settings":{"vnext":[{"address":"c.example"}]}}"""))
        assertEquals("Unknown Server", hostname("""{"outbounds":["not an object"]}"""))
    }

    @Test
    fun removeNullValuesDropsNullKeysAndKeepsArrayNulls() {
        val json = JSONObject("""{"a":null,"b":{"c":null,"d":1},"e":[null,{"f":null,"g":2},[{"h":null}]]}""")
        assertSame(json, XrayConfigBuilder.removeNullValues(json))
        // Nulls under object keys go at every depth, inside arrays too, while null array elements
        // stay and an emptied object remains as {}.
        assertEquals("""{"b":{"d":1},"e":[null,{"g":2},[{}]]}""", json.toString())
    }
}
