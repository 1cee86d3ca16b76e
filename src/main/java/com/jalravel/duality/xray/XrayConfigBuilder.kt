/*
 * Turns JSON server responses into Xray configurations and reads details back out of them.
 * extractXrayConfig edits the given object in place so that it has a SOCKS inbound on port 10808.
 * validateConfig runs a quick structural check on a raw string, extractServerHostname finds an
 * address to display, and the companion removeNullValues strips JSON nulls recursively. The
 * private builders assemble full configs from a response, a single outbound or a protocol object,
 * and they rely on createSOCKSInbound and ensureSOCKSInbound for the local listener. Build
 * failures are logged and rethrown as IllegalArgumentException, while hostname lookups fall back
 * to "Unknown Server".
 */
package com.jalravel.duality.xray

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class XrayConfigBuilder {
    
    companion object {
        private const val DEFAULT_LOG_LEVEL = "error"
        private const val DEFAULT_SOCKS_PORT = 10808
        private const val SOCKS_INBOUND_TAG = "socks"

        /**
         * Mutates json in place and also returns it. Keys that hold null are collected during the
         * loop and removed only afterwards, so the keys() iterator is not changed while it is in
         * use. Nested objects and arrays are cleaned recursively; for example,
         * {"a":null,"b":{"c":null,"d":1}} becomes {"b":{"d":1}}.
         */
        fun removeNullValues(json: JSONObject): JSONObject {
            val keysToRemove = mutableListOf<String>()
            val keys = json.keys()
            
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.get(key)
                
                if (json.isNull(key)) {
                    keysToRemove.add(key)
                } else if (value is JSONObject) {
                    removeNullValues(value)
                } else if (value is JSONArray) {
                    removeNullValuesFromArray(value)
                }
            }
            
            keysToRemove.forEach { key ->
                json.remove(key)
            }
            
            return json
        }
        
        /**
         * Null elements stay where they are, so array indices do not shift; only objects and
         * arrays nested inside the array are cleaned.
         */
        private fun removeNullValuesFromArray(array: JSONArray) {
            for (i in 0 until array.length()) {
                if (!array.isNull(i)) {
                    val item = array.get(i)
                    if (item is JSONObject) {
                        removeNullValues(item)
                    } else if (item is JSONArray) {
                        removeNullValuesFromArray(item)
                    }
                }
            }
        }
    }

    /**
     * outbounds is the only required key: getJSONArray throws if it is missing, and the catch
     * turns that into IllegalArgumentException. log falls back to the default "error" level, dns,
     * routing and observatory are copied only when present, and inbounds pass through
     * ensureSOCKSInbound.
     */
    private fun buildCompleteXrayConfig(response: JSONObject): JSONObject {
        try {

            val outbounds = response.getJSONArray("outbounds")

            val config = JSONObject().apply {
                put("log", response.optJSONObject("log") ?: createLogConfig())

                response.optJSONObject("dns")?.let { put("dns", it) }

                response.optJSONObject("routing")?.let {
                    put("routing", it)
                    Log.d("XrayConfigBuilder", "Using routing config from v3 response")
                } ?: Log.w("XrayConfigBuilder", "Missing routing config in v3 response - this may cause connection issues")
                
                response.optJSONObject("observatory")?.let {
                    put("observatory", it)
                    Log.d("XrayConfigBuilder", "Including observatory config for health checks")
                }
                
                val inboundsArray = response.optJSONArray("inbounds") ?: JSONArray()
                put("inbounds", ensureSOCKSInbound(inboundsArray))

                put("outbounds", outbounds)
            }
            
            return config
        } catch (e: Exception) {
            Log.e("XrayConfigBuilder", "Error building complete Xray config", e)
            throw IllegalArgumentException("Failed to build Xray configuration", e)
        }
    }

    /**
     * Produces a config with two outbounds: the given outbound comes first, which makes it Xray's
     * default, followed by a "freedom" outbound tagged "direct". It has a single generated SOCKS
     * inbound.
     */
    private fun buildXrayConfigFromOutbound(outbound: JSONObject): JSONObject {
        return try {
            JSONObject().apply {
                put("log", createLogConfig())
                put("inbounds", createInboundsConfig())
                put("outbounds", JSONArray().apply {
                    put(outbound)
                    put(createDirectOutbound())
                })
            }
        } catch (e: Exception) {
            Log.e("XrayConfigBuilder", "Error building Xray config from outbound", e)
            throw IllegalArgumentException("Failed to build Xray configuration from outbound", e)
        }
    }
    
    /**
     * protocol is required, since getString throws without it. settings defaults to an empty
     * object and streamSettings is copied only if present; every other key in config is dropped.
     * The outbound is always tagged "proxy", and an exception from buildXrayConfigFromOutbound
     * gets wrapped a second time here.
     */
    private fun buildXrayConfigFromProtocol(config: JSONObject): JSONObject {
        return try {
            val protocol = config.getString("protocol")
            val settings = config.optJSONObject("settings") ?: JSONObject()
            
            val outbound = JSONObject().apply {
                put("protocol", protocol)
                put("settings", settings)

                config.optJSONObject("streamSettings")?.let {
                    put("streamSettings", it)
                }
                
                put("tag", "proxy")
            }
            
            buildXrayConfigFromOutbound(outbound)
        } catch (e: Exception) {
            Log.e("XrayConfigBuilder", "Error building Xray config from protocol", e)
            throw IllegalArgumentException("Failed to build Xray configuration from protocol", e)
        }
    }

    private fun createLogConfig(): JSONObject {
        return JSONObject().apply {
            put("loglevel", DEFAULT_LOG_LEVEL)
        }
    }

    private fun createInboundsConfig(): JSONArray {
        return JSONArray().apply {
            put(createSOCKSInbound())
        }
    }

    /**
     * Listens on the fixed DEFAULT_SOCKS_PORT with "noauth", UDP enabled and sniffing off. No
     * listen address is set here.
     */
    private fun createSOCKSInbound(): JSONObject {
        return JSONObject().apply {
            put("tag", SOCKS_INBOUND_TAG)
            put("port", DEFAULT_SOCKS_PORT)
            put("protocol", "socks")
            put("settings", JSONObject().apply {
                put("auth", "noauth")
                put("udp", true)
            })
            put("sniffing", JSONObject().apply {
                put("enabled", false)
            })
        }
    }

    private fun createDirectOutbound(): JSONObject {
        return JSONObject().apply {
            put("protocol", "freedom")
            put("tag", "direct")
        }
    }

    /**
     * A SOCKS inbound counts as present only if its protocol is "socks" and its port is 10808. A
     * socks inbound on another port does not count, so [{protocol:socks, port:1080}] becomes
     * [generated 10808 inbound, the 1080 one]. The generated inbound goes first and the originals
     * keep their order. getJSONObject throws if any element is not an object.
     */
    private fun ensureSOCKSInbound(inbounds: JSONArray): JSONArray {
        val hasSocks = (0 until inbounds.length()).any { i ->
            val inbound = inbounds.getJSONObject(i)
            inbound.optString("protocol") == "socks" && 
            inbound.optInt("port") == DEFAULT_SOCKS_PORT
        }
        
        if (hasSocks) {
            Log.d("XrayConfigBuilder", "SOCKS inbound already exists")
            // The same array instance is returned here; a new array is built only when an inbound
            // has to be added.
            return inbounds
        }
        
        Log.d("XrayConfigBuilder", "Adding SOCKS inbound on port $DEFAULT_SOCKS_PORT")
        
        return JSONArray().apply {
            put(createSOCKSInbound())
            for (i in 0 until inbounds.length()) {
                put(inbounds.getJSONObject(i))
            }
        }
    }

    /**
     * Takes the first server address under "vnext", or else under "servers", so vnext wins when
     * both exist. Missing settings, an empty array, a missing address key or any JSON error all
     * give "Unknown Server".
     */
    private fun extractHostnameFromOutbound(outbound: JSONObject): String {
        return try {
            val settings = outbound.optJSONObject("settings") ?: return "Unknown Server"
            
            when {
                settings.has("vnext") -> {
                    val servers = settings.getJSONArray("vnext")
                    if (servers.length() > 0) {
                        val server = servers.getJSONObject(0)
                        server.optString("address", "Unknown Server")
                    } else {
                        "Unknown Server"
                    }
                }
                settings.has("servers") -> {
                    val servers = settings.getJSONArray("servers")
                    if (servers.length() > 0) {
                        val server = servers.getJSONObject(0)
                        server.optString("address", "Unknown Server")
                    } else {
                        "Unknown Server"
                    }
                }
                else -> "Unknown Server"
            }
        } catch (e: Exception) {
            Log.e("XrayConfigBuilder", "Error extracting hostname from outbound", e)
            "Unknown Server"
        }
    }

    /**
     * Accepts three shapes: a full config with outbounds, whose first outbound is read; a flat
     * object with "address"; or an outbound-like object with "settings". The order of checks
     * matters, so {outbounds:[], address:"x"} gives "Unknown Server" rather than "x". Any
     * exception is logged and mapped to the same fallback.
     */
    fun extractServerHostname(config: JSONObject): String {
        return try {

            when {
                config.has("outbounds") -> {
                    val outbounds = config.getJSONArray("outbounds")
                    if (outbounds.length() > 0) {
                        val firstOutbound = outbounds.getJSONObject(0)
                        extractHostnameFromOutbound(firstOutbound)
                    } else {
                        "Unknown Server"
                    }
                }
                config.has("address") -> {
                    config.getString("address")
                }
                config.has("settings") -> {
                    // Same vnext-then-servers lookup as extractHostnameFromOutbound, applied to
                    // the top-level settings.
                    val settings = config.getJSONObject("settings")
                    when {
                        settings.has("vnext") -> {
                            val servers = settings.getJSONArray("vnext")
                            if (servers.length() > 0) {
                                val server = servers.getJSONObject(0)
                                server.optString("address", "Unknown Server")
                            } else {
                                "Unknown Server"
                            }
                        }
                        settings.has("servers") -> {
                            val servers = settings.getJSONArray("servers")
                            if (servers.length() > 0) {
                                val server = servers.getJSONObject(0)
                                server.optString("address", "Unknown Server")
                            } else {
                                "Unknown Server"
                            }
                        }
                        else -> "Unknown Server"
                    }
                }
                else -> "Unknown Server"
            }
        } catch (e: Exception) {
            Log.e("XrayConfigBuilder", "Error extracting server hostname", e)
            "Unknown Server"
        }
    }

    /**
     * Modifies and returns the caller's own object, and nothing besides inbounds is changed. If
     * inbounds is missing or is not an array, optJSONArray yields null and the key is replaced by
     * an array holding only the generated SOCKS inbound. Errors such as a non-object element
     * become IllegalArgumentException.
     */
    fun extractXrayConfig(config: JSONObject): JSONObject {
        return try {

            Log.d("XrayConfigBuilder", "Processing config as-is (no modifications)")
            val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
            config.put("inbounds", ensureSOCKSInbound(inbounds))
            
            config
        } catch (e: Exception) {
            Log.e("XrayConfigBuilder", "Error extracting Xray config", e)
            throw IllegalArgumentException("Invalid VPN configuration format", e)
        }
    }

    /**
     * A structural check only: a blank string fails, and otherwise the text must parse as an
     * object holding "outbounds" or "protocol". If outbounds is present it must be a non-empty
     * array; a non-array value makes getJSONArray throw JSONException, which returns false. The
     * outbound contents are not inspected.
     */
    fun validateConfig(config: String): Boolean {
        if (config.isBlank()) {
            Log.e("XrayConfigBuilder", "Config is blank")
            return false
        }
        
        return try {
            val json = JSONObject(config)
            
            if (!json.has("outbounds") && !json.has("protocol")) {
                Log.e("XrayConfigBuilder", "Config missing required fields (outbounds or protocol)")
                return false
            }
            
            if (json.has("outbounds")) {
                val outbounds = json.getJSONArray("outbounds")
                if (outbounds.length() == 0) {
                    Log.e("XrayConfigBuilder", "Config has empty outbounds array")
                    return false
                }
            }
            
            Log.d("XrayConfigBuilder", "Config validation successful")
            true
        } catch (e: JSONException) {
            Log.e("XrayConfigBuilder", "Config validation failed: invalid JSON", e)
            false
        }
    }

}
