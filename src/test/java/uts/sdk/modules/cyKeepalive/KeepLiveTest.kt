/*
 * Exercises the keep-alive plug-in under Robolectric, mostly through the proxy that a freshly
 * registered KeepLiveByJs resolves to, and checks the effects through shadows of the notification,
 * power, wifi, alarm, activity and package services. Each test builds its own proxy. Callbacks
 * write their arguments into lists, and queued broadcasts or posted work run only when the main
 * looper is idled, so assertions follow an idle call. Started activities are read back one at a
 * time from the application shadow. One test drives KeepLive directly instead of the proxy.
 */
package uts.sdk.modules.cyKeepalive

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import java.time.Duration
import io.dcloud.HostMainActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class KeepLiveTest {
    private val app = RuntimeEnvironment.getApplication()

    /** What the app's JS does: create the plug-in and reach its proxy by the returned handle. */
    private fun jsProxy(): KeepLiveInterfaceByJsProxy =
        UTSBridge.getJavaScriptClassInstance(KeepLiveByJs()) as KeepLiveInterfaceByJsProxy

    /**
     * The shadow of this manager keeps posted notifications by id, and the tests read them back
     * from it.
     */
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * activeLockCount on this shadow counts the wifi locks that are currently held.
     */
    private val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)

    /**
     * Appends every argument of each invocation in call order, so a one-argument callback adds one
     * list entry per call.
     */
    private fun recording(calls: MutableList<Any?>) = UTSCallback { args -> calls.addAll(args) }

    /**
     * Advances the fake clock and runs the main-looper work due within that span; idle(0) runs
     * only what is already queued, such as sent broadcasts.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Each call takes the next started-activity intent off the queue and returns null once none
     * remain.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun pluginStartForwardsCallsAndCallbacks() {
        val proxy = jsProxy()
        val calls = mutableListOf<Any?>()
        // The callback is added before register, so the true sent when the service starts is
        // captured as the only entry.
        proxy.onAddBackgroundCallbackByJs(recording(calls))
        proxy.registerByJs()
        assertTrue(proxy.isRunningByJs())
        assertEquals(listOf<Any?>(true), calls)
    }

    @Test
    fun screenListenerGetsScreenOffThenOn() {
        val calls = mutableListOf<Any?>()
        // registerByJs is never called here, yet the test requires the screen callback to receive
        // broadcasts.
        jsProxy().onAddScreenListenerCallbackByJs(recording(calls))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Both broadcasts wait on the main looper; idle(0) delivers them in send order, giving
        // false and then true.
        idle(0)
        assertEquals(listOf<Any?>(false, true), calls)
    }

    @Test
    fun crashRestartStartsTheAppAgainAndEndsTheProcess() {
        // The previous handler is restored in finally, so the crash handler installed below does
        // not leak into later tests.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            jsProxy().setCrashRestartUIEnabledByJs(true)
            // The installed handler is called directly rather than by throwing, so the test thread
            // survives, and ShadowProcess only records the kill.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
            val started = nextStarted()!!
            assertEquals(HostMainActivity::class.java.name, started.component!!.className)
            // Masking keeps only the CLEAR_TASK bit, so the check ignores the NEW_TASK bit set
            // alongside it.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun wechatCallbackActivityOpensByName() {
        // Resolves the activity by class name against the app's manifest; a null result means it
        // is not declared.
        val intent = Intent().setClassName(app, "uni.app.UNI1F1BAAD.wxapi.WXEntryActivity")
        val info = app.packageManager.resolveActivity(intent, 0)
        assertNotNull(info)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info!!.activityInfo.name) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // The test requires the activity to finish as soon as it has been created.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationIsPostedWithItsSettingsAndCancelled() {
        val proxy = jsProxy()
        proxy.setTitleByJs("Title")
        proxy.setContentByJs("Content")
        proxy.setLargeIconByJs("icon")
        proxy.setChannelIdByJs("channel")
        proxy.setChannelNameByJs("Channel")
        // The 3 passed here is asserted below as IMPORTANCE_HIGH, so the plug-in maps its own
        // level onto the platform constant.
        proxy.setChannelImportanceByJs(3)
        proxy.setLockscreenVisibilityByJs(Notification.VISIBILITY_SECRET)
        proxy.enableVibrationByJs(true)
        proxy.setNotifaicationSoundEnableByJs(false)
        proxy.setNotifationIdByJs(7)
        proxy.setNotifationMsgGroupByJs("group")
        proxy.setNotifationExterDataByJs("extra")
        proxy.setAutoCancelByJs(true)
        // The settings above appear only once the notification is rebuilt here, and it is posted
        // under id 7.
        proxy.updateNotificationByJs()

        val posted = shadowOf(notifications).getNotification(7)
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Content", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(uni.app.UNI1F1BAAD.R.drawable.icon, posted.smallIcon.resId)
        assertNotNull(posted.getLargeIcon())
        assertEquals("group", posted.group)
        assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags and Notification.FLAG_AUTO_CANCEL)
        // The tap intent has to carry the extra data under the notificationData key.
        assertEquals("extra", shadowOf(posted.contentIntent).savedIntent.getStringExtra("notificationData"))
        val channel = notifications.getNotificationChannel(posted.channelId)
        assertEquals("channel", channel.id)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(Notification.VISIBILITY_SECRET, channel.lockscreenVisibility)
        assertTrue(channel.shouldVibrate())
        // Turning notification sound off leaves the channel with no sound URI at all.
        assertNull(channel.sound)

        proxy.cancelNotifationByJs(7)
        assertEquals(0, shadowOf(notifications).size())
        // The notification is posted again and then cancelled by group name, which must empty the
        // manager as well.
        proxy.updateNotificationByJs()
        proxy.cancelGroupNotifaonByJs("group")
        assertEquals(0, shadowOf(notifications).size())
    }

    @Test
    fun registerUnregisterAndRestartDriveTheServiceAndTheBackgroundCallback() {
        val keepLive = KeepLive()
        val calls = mutableListOf<Any?>()
        keepLive.onAddBackgroundCallback { isBackground -> calls.add(isBackground) }
        // Live time is 0 before the first register and again after unregister.
        assertEquals(0, keepLive.getLiveTime())
        keepLive.register()
        // The second register adds no extra callback entry: after restart the list is true, false,
        // true, so restart contributes only the false and the true.
        keepLive.register()
        assertNotNull(shadowOf(notifications).getNotification(DEFAULT_NOTIFICATION_ID.toInt()))
        // The short sleep makes the elapsed live time, counted in milliseconds, greater than zero.
        Thread.sleep(5)
        assertTrue(keepLive.getLiveTime().toLong() > 0)

        keepLive.restart()
        assertTrue(keepLive.isRunning())
        assertEquals(listOf<Any?>(true, false, true), calls)

        // A wake lock and a wifi lock are taken here so the assertions below can show that
        // unregister releases both.
        keepLive.acquire(0)
        keepLive.wifilock()
        keepLive.unregister()
        assertFalse(keepLive.isRunning())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, wifi.activeLockCount)
        assertEquals(0, keepLive.getLiveTime())
        assertEquals(0, shadowOf(notifications).size())
        // Unregister appends a final false to the background callback.
        assertEquals(listOf<Any?>(true, false, true, false), calls)
    }

    @Test
    fun wakeLockIsAcquiredWithTheSetTypeAndTagAndReleased() {
        val proxy = jsProxy()
        proxy.setWakeLockByJs(PowerManager.SCREEN_DIM_WAKE_LOCK, "tag")
        proxy.acquireByJs(0)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // The wake-lock tag is the given tag prefixed with cy-Keepalive: .
        assertEquals("cy-Keepalive:tag", shadowOf(lock).tag)
        // The wake-lock type has no public getter, so it is read from the private mFlags field.
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, ReflectionHelpers.getField<Int>(lock, "mFlags"))
        proxy.releaseAcquireByJs()
        assertFalse(lock.isHeld)
        // A 1000 ms acquire has lapsed after idling 2 s; acquiring again with 0 must still give a
        // held lock.
        proxy.acquireByJs(1000)
        idle(2)
        proxy.acquireByJs(0)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun batteryOptimizationIsRequestedOnlyWhenNotExempt() {
        val proxy = jsProxy()
        // A fresh Robolectric app is not exempt, so the first request must open the settings
        // screen.
        assertFalse(proxy.isIgnoringBatteryOptimizationsByJs())
        proxy.requestIgnoreBatteryOptimizationsByJs()
        val request = nextStarted()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals(Uri.parse("package:" + app.packageName), request.data)

        // Once the package is marked exempt, a second request must start nothing.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(proxy.isIgnoringBatteryOptimizationsByJs())
        proxy.requestIgnoreBatteryOptimizationsByJs()
        assertNull(nextStarted())
    }

    @Test
    fun backgroundMusicLoopsTheRawResourceWhileRegistered() {
        // Accepting any data source lets the shadow player get through prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val players = mutableListOf<android.media.MediaPlayer>()
        // Every player created is captured; single() below fails unless exactly one was made.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val proxy = jsProxy()
        proxy.setMusicIdByJs("music")
        proxy.setMusicVolByJs(0.5)
        proxy.registerByJs()

        val player = shadowOf(players.single())
        assertEquals(app.resources.getIdentifier("music", "raw", app.packageName), player.sourceResId)
        assertTrue(players.single().isLooping)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // The double 0.5 passed in reaches the player as the float 0.5.
        assertEquals(0.5f, player.leftVolume)

        proxy.setBackgroundMusicEnabledByJs(false)
        // Turning background music off must take the player to END, its released state.
        assertEquals(ShadowMediaPlayer.State.END, player.state)
    }

    @Test
    fun anotherAppIsStartedByPackageName() {
        val main = ComponentName("com.example.other", "com.example.other.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        // A launcher intent filter on the fake activity lets the launch-intent lookup for that
        // package resolve to it.
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        jsProxy().doStartApplicationWithPackageNameByJs("com.example.other")
        val started = nextStarted()!!
        assertEquals(main, started.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun hideRecentTaskRemovesTheAppsTasksOnlyWhenAsked() {
        val task = ShadowAppTask.newInstance()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        // With false the task must be left alone; only true finishes and removes it.
        jsProxy().hideRecentTaskByJs(false)
        assertFalse(shadowOf(task).isFinishedAndRemoved)
        jsProxy().hideRecentTaskByJs(true)
        assertTrue(shadowOf(task).isFinishedAndRemoved)
    }

    @Test
    fun appDetailsSettingsOpen() {
        jsProxy().goAndroidSystemAppSettingByJs()
        val started = nextStarted()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals(Uri.parse("package:" + app.packageName), started.data)
    }

    @Test
    fun wifiLockIsHeldUntilUnlocked() {
        val proxy = jsProxy()
        proxy.wifilockByJs()
        // Locking twice still leaves one active lock, and a single unlock releases it.
        proxy.wifilockByJs()
        assertEquals(1, wifi.activeLockCount)
        proxy.wifiunlockByJs()
        assertEquals(0, wifi.activeLockCount)
    }

    @Test
    fun toBackgroundOpensTheHomeScreen() {
        jsProxy().toBackgroundByJs()
        val started = nextStarted()!!
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun systemTimersRepeatUntilCleared() {
        val proxy = jsProxy()
        val ticks = mutableListOf<String>()
        // Timers of 1 s and 2 s over 2 s tick a at 1 s and 2 s and b at 2 s; sorting makes the
        // check ignore the order of ticks due at the same time.
        proxy.onStartCSystemTimerByJs(1, UTSCallback { ticks.add("a") })
        proxy.onStartCSystemTimerByJs(2, UTSCallback { ticks.add("b") })
        idle(2)
        assertEquals(listOf("a", "a", "b"), ticks.sorted())
        proxy.clearAllCTimerByJs()
        // After the timers are cleared, five more idle seconds must add no tick.
        idle(5)
        assertEquals(3, ticks.size)
    }

    @Test
    fun notificationSettingCallbackGetsTheStateOnceTheUserIsBack() {
        shadowOf(notifications).setNotificationsEnabled(false)
        val calls = mutableListOf<Any?>()
        jsProxy().onOpenNotificationSettingByJs(recording(calls))
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // Opening the settings screen by itself must not invoke the callback.
        assertEquals(listOf<Any?>(), calls)

        // Pausing and resuming the host activity plays the user coming back, and only then is the
        // disabled state, false, delivered once.
        Robolectric.buildActivity(HostMainActivity::class.java).setup().pause().resume()
        assertEquals(listOf<Any?>(false), calls)
    }

    @Test
    fun notificationTapHandsItsExtraDataToTheListenerOnce() {
        val proxy = jsProxy()
        val calls = mutableListOf<Any?>()
        proxy.onAddNotificationClickListenerByJs(recording(calls))
        proxy.setNotifationExterDataByJs("tap data")
        proxy.registerByJs()
        // The one posted notification's content intent must target the host main activity.
        val tap = shadowOf(shadowOf(notifications).allNotifications.single().contentIntent).savedIntent
        assertEquals(HostMainActivity::class.java.name, tap.component!!.className)

        Robolectric.buildActivity(HostMainActivity::class.java, tap).setup().pause().resume()
        assertEquals(listOf<Any?>("tap data"), calls)
    }

    @Test
    fun alarmTaskRunsAfterItsStartTimeThenEveryIntervalUntilCancelled() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val proxy = jsProxy()
        val calls = mutableListOf<Any?>()
        var before = System.currentTimeMillis()
        proxy.startAleraTaskByJs(1000, 5000, UTSCallback { calls.add("alarm") })
        val first = alarms.scheduledAlarms.single()
        // The first alarm must fall 1000 ms after the call, within the window of time that the
        // call itself took.
        assertTrue(first.triggerAtTime in before + 1000..System.currentTimeMillis() + 1000)

        before = System.currentTimeMillis()
        alarms.fireAlarm(first)
        idle(0)
        assertEquals(1, calls.size)
        val next = alarms.scheduledAlarms.single()
        // Firing the alarm runs the callback once and schedules exactly one follow-up 5000 ms
        // later.
        assertTrue(next.triggerAtTime in before + 5000..System.currentTimeMillis() + 5000)

        proxy.cancleAleraTaskByJs()
        assertEquals(0, alarms.scheduledAlarms.size)
        // Sending the alarm action by hand after cancelling must not reach the callback, so its
        // count stays at 1.
        app.sendBroadcast(Intent("cy-Keepalive.ALARM_TIMER").setPackage(app.packageName))
        idle(0)
        assertEquals(1, calls.size)
    }

    @Test
    fun autoStartOpensTheAppAfterBootOnlyWhenEnabled() {
        val proxy = jsProxy()
        // The stored flag is the one BootReceiver reads, so with false a boot broadcast launches
        // nothing.
        proxy.setAutoStartEnableByJs(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(0)
        assertNull(nextStarted())

        proxy.setAutoStartEnableByJs(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(0)
        val started = nextStarted()!!
        assertEquals(HostMainActivity::class.java.name, started.component!!.className)
        // The launch from the boot broadcast must carry NEW_TASK, since it starts from a receiver.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
