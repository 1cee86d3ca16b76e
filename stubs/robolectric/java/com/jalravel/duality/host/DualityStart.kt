// The start: runs the app under Robolectric as a phone would (see AndroidHost) and plays the
// Flutter UI's part, sending the channel calls listed in the JSON file named by -Dcalls and
// printing each call with its answer. The app's log goes to the output too.
package com.jalravel.duality.host

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DualityStart {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val calls = JSONArray(File(System.getProperty("calls")).readText())
        val host = AndroidHost()
        host.launch()
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            val arguments = call.optJSONObject("arguments")?.let { arguments ->
                // The UI sends nested JSON (a config) as its text.
                arguments.keys().asSequence().associateWith { key ->
                    arguments.get(key).let { if (it is JSONObject || it is JSONArray) it.toString() else it }
                }
            }
            println(">>> $method ${arguments ?: ""}")
            println("<<< $method: ${host.call(method, arguments)}")
        }
        host.shutdown()
    }
}
