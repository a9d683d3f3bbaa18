package uts.sdk.modules.cyKeepalive

import android.content.Intent
import android.os.Looper
import android.os.Process
import io.dcloud.HostMainActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class KeepLiveTest {
    private val app = RuntimeEnvironment.getApplication()

    /** What the app's JS does: create the plug-in and reach its proxy by the returned handle. */
    private fun jsProxy(): KeepLiveInterfaceByJsProxy =
        UTSBridge.getJavaScriptClassInstance(KeepLiveByJs()) as KeepLiveInterfaceByJsProxy

    private fun recording(calls: MutableList<Any?>) = UTSCallback { args -> calls.addAll(args) }

    @Test
    fun pluginStartForwardsCallsAndCallbacks() {
        val proxy = jsProxy()
        val calls = mutableListOf<Any?>()
        proxy.onAddBackgroundCallbackByJs(recording(calls))
        proxy.registerByJs()
        assertTrue(proxy.isRunningByJs())
        assertEquals(listOf<Any?>(true), calls)
        assertTrue(KeepLive() is KeepLiveImpl)
    }

    @Test
    fun screenListenerGetsScreenOffThenOn() {
        val calls = mutableListOf<Any?>()
        jsProxy().onAddScreenListenerCallbackByJs(recording(calls))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>(false, true), calls)
    }

    @Test
    fun crashRestartStartsTheAppAgainAndEndsTheProcess() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            jsProxy().setCrashRestartUIEnabledByJs(true)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(HostMainActivity::class.java.name, started.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun wechatCallbackActivityOpensByName() {
        val intent = Intent().setClassName(app, "uni.app.UNI1F1BAAD.wxapi.WXEntryActivity")
        val info = app.packageManager.resolveActivity(intent, 0)
        assertNotNull(info)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info!!.activityInfo.name) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        assertTrue(activity.isFinishing)
    }
}
