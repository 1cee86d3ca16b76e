// Stand-in for what surrounds the app on a phone, under Robolectric: the Android system and the
// Flutter UI. It launches the app from its launcher intent, sends the UI's channel calls, answers
// VPN consent, creates the service that the app starts and delivers each intent to it, reports it
// as a running service while it lives, and idles the loopers while a call waits for its answer.
package com.jalravel.duality.host

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import com.jalravel.duality.MainActivity
import com.jalravel.duality.xray.DualityVpnService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

class AndroidHost(
    /** How the user answers the VPN consent dialog. */
    var allowVpn: Boolean = true,
) {
    /** The answer to a channel call: a value, an error code, or "notImplemented". */
    data class Answer(val value: Any? = null, val error: String? = null, val notImplemented: Boolean = false) {
        override fun toString() = when {
            notImplemented -> "notImplemented"
            error != null -> "error $error"
            else -> value.toString()
        }
    }

    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
        private set
    private var serviceController: ServiceController<DualityVpnService>? = null
    private var startId = 0

    init {
        // A new host is a new device: no tun yet.
        synchronized(ShadowTunBuilder.established) { ShadowTunBuilder.established.clear() }
        ShadowTunFileDescriptor.detached.clear()
    }

    /** The running service, if any. */
    val service: DualityVpnService? get() = serviceController?.get()

    /** Starts the app as the launcher does. */
    fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
        activity = Robolectric.buildActivity(activityClass, intent).setup().get() as MainActivity
        return activity
    }

    /** Sends a call as the Flutter UI does and runs the system until it is answered. */
    fun call(method: String, arguments: Any? = null): Answer {
        var answer: Answer? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answer = Answer(value = result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = Answer(error = errorCode)
            }
            override fun notImplemented() { answer = Answer(notImplemented = true) }
        }
        activity.flutterEngine.dartExecutor.binaryMessenger
            .send(MainActivity.CHANNEL, MethodCall(method, arguments), result)
        runUntil { answer != null }
        return answer ?: error("$method got no answer")
    }

    /** Runs the system until [done] holds, for at most MAX_STEPS steps; tells whether it held. */
    fun runUntil(done: () -> Boolean): Boolean {
        repeat(MAX_STEPS) {
            if (done()) return true
            step()
        }
        return done()
    }

    /** Runs the system for the given time of the loopers' clock. */
    fun run(duration: Duration) {
        repeat((duration.toMillis() / STEP.toMillis()).toInt()) { step() }
    }

    /** One round of the system's work, then STEP of the loopers' clock. */
    fun step() {
        answerConsent()
        serviceController?.let { controller ->
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                serviceController = null
            }
        }
        deliverServiceIntents()
        reportRunningService()
        shadowOf(Looper.getMainLooper()).idleFor(STEP)
        // The app's own looper threads run what falls due by the new time, too.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
            .forEach { shadowOf(it).idle() }
        // Time for the service's background work.
        Thread.sleep(REAL_PAUSE_MS)
    }

    /** Destroys the service, if it still runs, and lets its teardown finish. */
    fun shutdown() {
        serviceController?.destroy()
        serviceController = null
        reportRunningService()
        repeat(10) { step() }
    }

    private fun answerConsent() {
        if (!::activity.isInitialized) return
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        if (allowVpn) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(
            request.intent,
            if (allowVpn) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            null,
        )
    }

    private fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != DualityVpnService::class.java.name) continue
            val controller = serviceController
                ?: Robolectric.buildService(DualityVpnService::class.java, intent).create()
                    .also { serviceController = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun reportRunningService() {
        val running = serviceController?.get()?.let { service ->
            val shadow = shadowOf(service)
            ActivityManager.RunningServiceInfo().apply {
                this.service = ComponentName(app, DualityVpnService::class.java)
                process = app.packageName
                foreground = shadow.lastForegroundNotification != null && !shadow.isForegroundStopped
            }
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOfNotNull(running))
    }

    companion object {
        val STEP: Duration = Duration.ofMillis(100)
        private const val REAL_PAUSE_MS = 5L
        private const val MAX_STEPS = 600
    }
}
