/*
 * Runs one typical session against the JS proxy: it sets the notification text, adds a background
 * callback and registers, subscribes to screen changes and sends a screen-off broadcast, and
 * starts a one-second timer. It then idles the main looper and prints the running state and live
 * time before and after unregistering. Nothing is asserted; all the results go to standard output.
 */
package uts.sdk.modules.cyKeepalive

import android.content.Intent
import android.os.Looper
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the plug-in as the app's JS does, and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class KeepaliveExample {
    @Test
    fun run() {
        val keepLive = UTSBridge.getJavaScriptClassInstance(KeepLiveByJs()) as KeepLiveInterfaceByJsProxy
        keepLive.setTitleByJs("Example")
        keepLive.setContentByJs("keeping the app alive")
        keepLive.onAddBackgroundCallbackByJs(UTSCallback { args -> println("background callback: $args") })
        keepLive.registerByJs()

        keepLive.onAddScreenListenerCallbackByJs(UTSCallback { args -> println("screen callback: $args") })
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))

        keepLive.onStartCSystemTimerByJs(1, UTSCallback { println("system timer tick") })
        // Idling two seconds delivers the queued screen-off broadcast and runs the one-second
        // timer twice before the printout below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        println("isRunning: ${keepLive.isRunningByJs()}, live time: ${keepLive.getLiveTimeByJs()} ms")
        keepLive.unregisterByJs()
        println("isRunning after unregister: ${keepLive.isRunningByJs()}")
    }
}
