/*
 * Keeps the app alive in the background on Android by combining an ongoing notification, an
 * optional looping sound, wake and Wi-Fi locks, Handler timers and exact alarms, all driven
 * through KeepLiveInterface calls. Construction fetches system services and registers a screen
 * receiver, an alarm receiver and activity lifecycle callbacks once. Setters only store values;
 * these take effect the next time showNotification, startBackgroundMusic or
 * acquireWakeLockInternal runs, so configure before register or updateNotification. register and
 * unregister flip isRunningFlag and start or tear down these resources as a group. Each listener
 * is a single slot, so setting one replaces the previous one.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.resolveUTSKeyIterator
import io.dcloud.uts.times

/**
 * Keepalive Android 原生实现
 */
@Suppress("DEPRECATION", "MISSING_DEPENDENCY_CLASS")
class KeepLiveImpl : KeepLiveInterface {
    
    // ========================================
    // 内部状态变量
    // ========================================
    
    private var isRunningFlag = false
    /**
     * Milliseconds since the epoch when register ran, or 0 while stopped; getLiveTime treats any
     * positive value as running.
     */
    private var startTime: Number = 0
    /**
     * Invoked with true by register and false by unregister, not on real foreground or background
     * transitions.
     */
    private var backgroundCallback: ((isInBG: Boolean) -> Unit)? = null
    private var screenCallback: ((isScreenOn: Boolean) -> Unit)? = null
    /**
     * Receives the notificationData extra when an activity resumes with one on its intent.
     */
    private var notificationClickCallback: ((extraData: String) -> Unit)? = null
    /**
     * One-shot: onAppResumed clears it on the first activity resume after it is set.
     */
    private var notificationSettingCallback: ((isEnable: Boolean) -> Unit)? = null
    
    // 通知配置
    private var notificationTitle = "app"
    private var notificationContent = "app is running"
    private var smallIconName = "icon"
    private var largeIconName = ""
    private var channelId = DEFAULT_CHANNEL_ID
    private var channelName = DEFAULT_CHANNEL_NAME
    /**
     * Only 1 and 3 are mapped specially in createNotificationChannel; every other value gives the
     * default importance.
     */
    private var channelImportance: Number = 2
    private var lockscreenVisibility: Number = Notification.VISIBILITY_PUBLIC
    private var vibrationEnabled = false
    private var soundEnabled = true
    /**
     * Used both as the notify/cancel id and as the PendingIntent request code; changing it while a
     * notification is shown makes hideNotification cancel the new id rather than the one on
     * screen.
     */
    private var notificationId: Number = DEFAULT_NOTIFICATION_ID
    private var notificationGroup = ""
    /**
     * Attached to the launch intent only when non-empty, and read back by onAppResumed under the
     * same extra key.
     */
    private var notificationExtraData = ""
    private var autoCancel = false
    
    // WakeLock配置
    private var wakeLockType: Number = PowerManager.PARTIAL_WAKE_LOCK
    private var wakeLockTag = "keeplive"
    
    // 后台音乐
    private var backgroundMusicEnabled = true
    /**
     * Passed to MediaPlayer.setVolume as a 0–1 scalar, so the default 0 plays the looping track
     * silently.
     */
    private var musicVolume: Number = 0
    /**
     * Looked up as a raw resource of the app package by name.
     */
    private var musicResName = "music"
    
    // 系统资源
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var mediaPlayer: MediaPlayer? = null
    
    // Alarm定时器
    private var alarmPendingIntent: PendingIntent? = null
    private var alarmTimerCallback: (() -> Unit)? = null
    /**
     * A value of 0 or less makes onAlarm fire once; a positive value reschedules the alarm after
     * each run.
     */
    private var alarmInterval: Number = 0
    
    // 系统定时器（基于Handler）
    private var systemTimerCallbacks: Map<Number, () -> Unit> = Map()
    private var systemTimerCounter: Number = 0
    /**
     * Kept so cancelCSystemTimer can remove each pending runnable from the Handler it was posted
     * to.
     */
    private var systemTimerRunnables: Map<Number, SystemTimerRunnable> = Map()
    
    // Context 和管理类
    private var notificationManager: NotificationManager? = null
    private var powerManager: PowerManager? = null
    private var audioManager: AudioManager? = null
    private var screenReceiver: ScreenBroadcastReceiver? = null
    
    // 屏幕状态
    private var isScreenOn = true
    
    // 设置
    private var autoStartEnabled = false
    private var crashRestartEnabled = false
    
    // ========================================
    // 初始化
    // ========================================
    
    init {
        // initManagers runs first so isScreenOn already holds the current screen state before the
        // screen receiver starts reporting changes.
        initManagers()
        registerScreenReceiver()
        registerActivityCallbacks()
        // Alarms scheduled by startAleraTask only reach onAlarm through this runtime-registered
        // receiver.
        registerAlarmReceiver()
    }
    
    private fun getAppContext(): Context {
        // Throws if UTSAndroid has no application context yet; every system service call in this
        // class goes through here.
        return UTSAndroid.getAppContext()!!
    }
    
    private fun initManagers() {
        val context = getAppContext()
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // isInteractive is true while the screen is on; with no PowerManager the screen is assumed
        // on.
        isScreenOn = powerManager?.isInteractive() ?: true
    }
    
    private fun registerScreenReceiver() {
        screenReceiver = ScreenBroadcastReceiver(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        
        // Screen on/off broadcasts are only delivered to receivers registered at runtime, not to
        // ones declared in the manifest.
        registerNotExportedReceiver(screenReceiver!!, intentFilter)
    }
    
    private fun registerAlarmReceiver() {
        val alarmReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = onAlarm()
        }
        // The action string must match the Intent built in startAleraTask or alarms never arrive.
        registerNotExportedReceiver(alarmReceiver, IntentFilter("cy-Keepalive.ALARM_TIMER"))
    }
    
    private fun registerNotExportedReceiver(receiver: BroadcastReceiver, intentFilter: IntentFilter) {
        val context = getAppContext()
        // From API 33 the receiver can be marked not exported so other apps cannot send to it;
        // older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, intentFilter)
        }
    }
    
    private fun registerActivityCallbacks() {
        val application = getAppContext().getApplicationContext() as Application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Every activity resume routes that activity's intent through onAppResumed; other
            // lifecycle events are ignored.
            override fun onActivityResumed(activity: Activity) = onAppResumed(activity.getIntent())
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
    
    /**
     * 应用界面回到前台：通知设置页返回后回调一次通知开关，通知点击打开时回调一次附加数据
     */
    private fun onAppResumed(intent: Intent?) {
        // The callback is copied and cleared before it runs, so it fires once, and a callback that
        // registers a new one through onOpenNotificationSetting is not wiped afterwards.
        val settingCallback = notificationSettingCallback
        if (settingCallback != null) {
            notificationSettingCallback = null
            // Fires on any activity resume after onOpenNotificationSetting, normally the return
            // from the settings screen, with the current enabled state.
            settingCallback.invoke(checkAppNotification())
        }
        // buildNotification puts this extra on the launch intent when notificationExtraData is
        // non-empty.
        val data = intent?.getStringExtra("notificationData")
        if (data != null) {
            // The extra is removed so that the next resume does not report the same tap again.
            intent.removeExtra("notificationData")
            notificationClickCallback?.invoke(data)
        }
    }
    
    /**
     * Records the new state and calls the listener on every report, including repeats of the same
     * state.
     */
    fun onScreenChanged(isOn: Boolean) {
        isScreenOn = isOn
        screenCallback?.invoke(isOn)
    }
    
    // ========================================
    // 通知管理相关方法
    // ========================================
    
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so nothing is created on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 映射重要性
            var importance = NotificationManager.IMPORTANCE_DEFAULT
            // For example importance 1 gives LOW, 3 gives HIGH, and 2 or 5 both give DEFAULT.
            if (numberEquals(channelImportance, 1)) importance = NotificationManager.IMPORTANCE_LOW
            else if (numberEquals(channelImportance, 3)) importance = NotificationManager.IMPORTANCE_HIGH
            
            // Android keeps most settings of an existing channel, such as sound and vibration,
            // when a channel with the same id is created again, so changing those needs a new
            // channelId.
            val channel = NotificationChannel(channelId, channelName, importance)
            channel.setDescription("应用后台保活服务")
            channel.setShowBadge(false)
            channel.enableLights(false)
            channel.enableVibration(vibrationEnabled)
            
            if (!soundEnabled) {
                // With sound enabled the channel keeps the system default sound; null clears it.
                channel.setSound(null, null)
            }
            
            // 设置锁屏可见性
            channel.setLockscreenVisibility(lockscreenVisibility.toInt())
            
            notificationManager?.createNotificationChannel(channel)
        }
    }
    
    /**
     * Resolves the drawable first, then mipmap, and falls back to the app's launcher icon, so a
     * missing name still yields a usable icon; for example "icon" present only under mipmap
     * returns the mipmap id.
     */
    private fun getSmallIconResId(): Number {
        val context = getAppContext()
        val res = context.getResources()
        val packageName = context.getPackageName()
        
        // 尝试从drawable获取，再从mipmap获取
        var resId = res.getIdentifier(smallIconName, "drawable", packageName)
        if (resId == 0) {
            resId = res.getIdentifier(smallIconName, "mipmap", packageName)
        }
        
        return if (resId != 0) resId else context.getApplicationInfo().icon
    }
    
    private fun getLargeIconResId(): Number {
        // Unlike the small icon there is no fallback: an empty or unknown name returns 0, which
        // buildNotification treats as no large icon.
        if (largeIconName.length == 0) return 0
        
        val context = getAppContext()
        val res = context.getResources()
        val packageName = context.getPackageName()
        
        var resId = res.getIdentifier(largeIconName, "drawable", packageName)
        if (resId == 0) {
            resId = res.getIdentifier(largeIconName, "mipmap", packageName)
        }
        
        return resId
    }
    
    private fun buildNotification(): Notification {
        val context = getAppContext()
        val packageName = context.getPackageName()
        // The launcher activity's intent, which tapping the notification opens.
        val intent = context.getPackageManager().getLaunchIntentForPackage(packageName)
        
        if (intent != null) {
            // Reuses the activity instance when it is already at the top of its task instead of
            // creating another.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (notificationExtraData.length > 0) {
                intent.putExtra("notificationData", notificationExtraData)
            }
        }
        
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same request code but
        // replaces its extras, so a tap delivers the latest notificationData.
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // 在Android 6.0及以上添加FLAG_IMMUTABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 31 every PendingIntent must declare its mutability; immutable is enough
            // because nothing fills in the intent later.
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        
        val pendingIntent = PendingIntent.getActivity(
            context, 
            notificationId.toInt(), 
            intent!!, 
            flags
        )
        
        val builder = Notification.Builder(context, channelId)
        builder.setContentTitle(notificationTitle)
        builder.setContentText(notificationContent)
        
        // 使用 Icon.createWithResource
        builder.setSmallIcon(Icon.createWithResource(packageName, getSmallIconResId().toInt()))
        
        builder.setContentIntent(pendingIntent)
        // Ongoing notifications cannot be swiped away by the user.
        builder.setOngoing(true)
        // When true the notification is removed after the user taps it.
        builder.setAutoCancel(autoCancel)
        
        if (notificationGroup.length > 0) {
            builder.setGroup(notificationGroup)
        }
        
        val largeIconResId = getLargeIconResId()
        if (!numberEquals(largeIconResId, 0)) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResId.toInt()))
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId)
        }
        
        return builder.build()
    }
    
    private fun showNotification() {
        // The channel is created before each notify, because on API 26 and later a notification
        // posted to a channel that does not exist is not shown.
        createNotificationChannel()
        val notification = buildNotification()
        notificationManager?.notify(notificationId.toInt(), notification)
    }
    
    private fun hideNotification() {
        notificationManager?.cancel(notificationId.toInt())
    }
    
    // ========================================
    // 后台音乐相关方法
    // ========================================
    
    private fun startBackgroundMusic() {
        // Disabled music or a missing raw resource both end quietly with no player.
        if (!backgroundMusicEnabled) return
        
        try {
            val context = getAppContext()
            val res = context.getResources()
            val packageName = context.getPackageName()
            val resId = res.getIdentifier(musicResName, "raw", packageName)
            
            if (resId != 0) {
                // MediaPlayer.create returns null on failure, which the let below skips;
                // register's running guard keeps this from being reached twice per cycle.
                mediaPlayer = MediaPlayer.create(context, resId)
                mediaPlayer?.let { player ->
                    player.setLooping(true)
                    player.setVolume(musicVolume.toFloat(), musicVolume.toFloat())
                    player.start()
                }
            }
        } catch (e: Exception) {
            Log.e("cy-Keepalive", "启动后台音乐失败: ${e.message}")
        }
    }
    
    private fun stopBackgroundMusic() {
        // Does nothing when no player exists; the field is nulled afterwards so a second call is
        // also a no-op.
        mediaPlayer?.let { player ->
            try {
                player.stop()
                player.release()
            } catch (e: Exception) {
                Log.e("cy-Keepalive", "停止后台音乐失败")
            }
            mediaPlayer = null
        }
    }
    
    // ========================================
    // WakeLock 相关方法
    // ========================================
    
    private fun acquireWakeLockInternal(timeout: Number) {
        try {
            // A wake lock is created only when none is held. A second acquire while one is held
            // is ignored, and its timeout is not applied.
            if (powerManager != null && wakeLock?.isHeld() != true) {
                // The tag is prefixed, so the default becomes "cy-Keepalive:keeplive".
                wakeLock = powerManager!!.newWakeLock(wakeLockType.toInt(), "cy-Keepalive:$wakeLockTag")
                // Not reference counted: one release frees the lock no matter how many times it
                // was acquired.
                wakeLock!!.setReferenceCounted(false)
                
                // Timeout is in milliseconds; for example 60000 holds the lock for a minute and
                // then the system drops it, after which isHeld is false and the next acquire
                // creates a new lock; 0 or less holds until released.
                if (timeout > 0) {
                    wakeLock!!.acquire(timeout.toLong())
                } else {
                    wakeLock!!.acquire()
                }
            }
        } catch (e: Exception) {
            Log.e("cy-Keepalive", "获取WakeLock失败: ${e.message}")
        }
    }
    
    private fun releaseWakeLockInternal() {
        // A timed lock may already have expired, so release is only attempted while held; the
        // field is cleared either way.
        if (wakeLock != null && wakeLock!!.isHeld()) {
            try {
                wakeLock!!.release()
            } catch (e: Exception) {
                Log.e("cy-Keepalive", "释放WakeLock失败")
            }
        }
        wakeLock = null
    }
    
    // ========================================
    // KeepLiveInterface 配置方法
    // ========================================
    
    override fun setTitle(title: String): Unit {
        // These setters only store values; the shown notification changes after updateNotification
        // or the next register.
        notificationTitle = title
    }
    
    override fun setContent(content: String): Unit {
        notificationContent = content
    }
    
    override fun setSmallIcon(iconName: String): Unit {
        smallIconName = iconName
    }
    
    override fun setLargeIcon(iconName: String): Unit {
        largeIconName = iconName
    }
    
    override fun setChannelId(channelId: String): Unit {
        this.channelId = channelId
    }
    
    override fun setChannelName(channelName: String): Unit {
        this.channelName = channelName
    }
    
    override fun setChannelImportance(importance: Number): Unit {
        channelImportance = importance
    }
    
    override fun setLockscreenVisibility(visibility: Number): Unit {
        lockscreenVisibility = visibility
    }
    
    override fun enableVibration(enable: Boolean): Unit {
        vibrationEnabled = enable
    }
    
    override fun setNotifaicationSoundEnable(enable: Boolean): Unit {
        soundEnabled = enable
    }
    
    override fun setNotifationId(id: Number): Unit {
        notificationId = id
    }
    
    override fun setNotifationMsgGroup(group: String): Unit {
        notificationGroup = group
    }
    
    override fun setNotifationExterData(data: String): Unit {
        notificationExtraData = data
    }
    
    override fun setAutoCancel(autoCancel: Boolean): Unit {
        this.autoCancel = autoCancel
    }
    
    override fun updateNotification(): Unit {
        // Posts or refreshes the notification whether or not the service is running.
        showNotification()
    }
    
    override fun cancelNotifation(id: Number): Unit {
        // Cancels any given id, not only the current notificationId.
        notificationManager?.cancel(id.toInt())
    }
    
    override fun cancelGroupNotifaon(group: String): Unit {
        // 对于单通知，直接取消当前通知
        notificationManager?.cancel(notificationId.toInt())
    }
    
    override fun register(): Unit {
        // Repeated calls while running do nothing, so the notification and music player are not
        // duplicated.
        if (isRunningFlag) return
        
        isRunningFlag = true
        startTime = System.currentTimeMillis()
        
        // 显示通知
        showNotification()
        
        // 启动后台音乐
        startBackgroundMusic()
        
        // 触发回调
        backgroundCallback?.invoke(true)
        
        Log.d("cy-Keepalive", "保活服务已启动")
    }
    
    override fun unregister(): Unit {
        if (!isRunningFlag) return
        
        isRunningFlag = false
        // Reset so getLiveTime reports 0 while stopped.
        startTime = 0
        
        // 隐藏通知
        hideNotification()
        
        // 停止后台音乐
        stopBackgroundMusic()
        
        // 释放WakeLock
        releaseWakeLockInternal()
        
        // 释放WifiLock
        if (wifiLock != null && wifiLock!!.isHeld()) {
            wifiLock!!.release()
            wifiLock = null
        }
        
        // 取消系统定时器
        cancelCSystemTimer()
        
        // 取消闹钟任务
        cancleAleraTask()
        
        // The listener runs after every resource has been torn down.
        backgroundCallback?.invoke(false)
        
        Log.d("cy-Keepalive", "保活服务已停止")
    }
    
    override fun restart(): Unit {
        // A full teardown, including timers, alarm and locks, then a fresh start; only the
        // notification and music come back, not timers, alarms or locks.
        unregister()
        register()
    }
    
    override fun isRunning(): Boolean {
        return isRunningFlag
    }
    
    override fun checkAppNotification(): Boolean {
        // Before API 24 there is no query, so notifications are assumed enabled; a missing manager
        // also reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return notificationManager?.areNotificationsEnabled() ?: true
        }
        return true
    }
    
    override fun goNotificationSetting(): Unit {
        try {
            // Opening the screen can fail on devices without this settings activity; the exception
            // is caught and only logged.
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getAppContext().getPackageName())
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            getAppContext().startActivity(intent)
        } catch (e: Exception) {
            Log.e("cy-Keepalive", "打开通知设置失败")
        }
    }
    
    override fun onOpenNotificationSetting(callback: (isEnable: Boolean) -> Unit): Unit {
        // 保存回调
        notificationSettingCallback = callback
        // The callback is stored before opening settings, so even if opening fails it still fires
        // on the next activity resume.
        goNotificationSetting()
    }
    
    override fun setWakeLock(type: Number, tag: String): Unit {
        // Applies only when the next wake lock is created; a lock already held keeps its type and
        // tag.
        wakeLockType = type
        wakeLockTag = tag
    }
    
    override fun acquire(timeout: Number): Unit {
        acquireWakeLockInternal(timeout)
    }
    
    override fun releaseAcquire(): Unit {
        releaseWakeLockInternal()
    }
    
    override fun isIgnoringBatteryOptimizations(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing PowerManager is treated as already exempt.
            return powerManager?.isIgnoringBatteryOptimizations(getAppContext().getPackageName()) ?: true
        }
        return true
    }
    
    override fun requestIgnoreBatteryOptimizations(): Unit {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isIgnoringBatteryOptimizations()) {
                try {
                    // This system dialog requires the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    // permission; failures are caught and logged.
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.setData(Uri.parse("package:" + getAppContext().getPackageName()))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    getAppContext().startActivity(intent)
                } catch (e: Exception) {
                    Log.e("cy-Keepalive", "请求忽略电池优化失败")
                }
            }
        }
    }
    
    override fun setBackgroundMusicEnabled(enabled: Boolean): Unit {
        backgroundMusicEnabled = enabled
        // Disabling stops a playing track at once, but enabling does not start one; playback only
        // begins in register.
        if (!enabled && mediaPlayer != null) {
            stopBackgroundMusic()
        }
    }
    
    override fun setMusicVol(vol: Number): Unit {
        // 接收 0-1 的值
        musicVolume = vol
        if (mediaPlayer != null) {
            // Applies immediately to a playing track, for example 0.5 on both channels; the stored
            // value is also used by the next player.
            mediaPlayer!!.setVolume(vol.toFloat(), vol.toFloat())
        }
    }
    
    override fun setMusicId(musicId: String): Unit {
        // Read only when the next player is created in startBackgroundMusic.
        musicResName = musicId
    }
    
    override fun onAddBackgroundCallback(callback: (isInBG: Boolean) -> Unit): Unit {
        backgroundCallback = callback
    }
    
    override fun onAddScreenListenerCallback(callback: (isScreenOn: Boolean) -> Unit): Unit {
        screenCallback = callback
    }
    
    override fun onAddNotificationClickListener(callback: (extraData: String) -> Unit): Unit {
        notificationClickCallback = callback
    }
    
    override fun setAutoStartEnable(enable: Boolean): Unit {
        autoStartEnabled = enable
        // Kept in SharedPreferences so that BootReceiver reads it after the device boots.
        getAppContext().getSharedPreferences(BootReceiver.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(BootReceiver.KEY_AUTO_START, enable).apply()
    }
    
    /**
     * Launches another package's launcher activity; when that package has no launch intent nothing
     * happens.
     */
    override fun doStartApplicationWithPackageName(packageName: String): Unit {
        try {
            val intent = getAppContext().getPackageManager().getLaunchIntentForPackage(packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                getAppContext().startActivity(intent)
            }
        } catch (e: Exception) {
            Log.e("cy-Keepalive", "启动应用失败: ${e.message}")
        }
    }
    
    override fun hideRecentTask(hide: Boolean): Unit {
        try {
            val am = getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (hide) {
                // finishAndRemoveTask finishes this app's activities and removes their tasks from
                // the recents list; hide set to false does nothing.
                am.getAppTasks()?.forEach { item ->
                    item.finishAndRemoveTask()
                }
            }
        } catch (e: Exception) {
            Log.e("cy-Keepalive", "隐藏最近任务失败")
        }
    }
    
    override fun goAndroidSystemAppSetting(): Unit {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.setData(Uri.parse("package:" + getAppContext().getPackageName()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            getAppContext().startActivity(intent)
        } catch (e: Exception) {
            Log.e("cy-Keepalive", "打开应用设置失败")
        }
    }
    
    override fun setCrashRestartUIEnabled(enabled: Boolean): Unit {
        crashRestartEnabled = enabled
        
        if (enabled) {
            // The type check keeps a second call from wrapping or replacing a CrashHandler that is
            // already installed.
            if (Thread.getDefaultUncaughtExceptionHandler() !is CrashHandler) {
                Thread.setDefaultUncaughtExceptionHandler(CrashHandler(getAppContext()))
            }
        }
    }
    
    override fun wifilock(): Unit {
        try {
            val context = getAppContext()
            val wifiManager = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
            
            // A lock object is created and acquired only once; later calls do nothing until
            // wifiunlock clears the field.
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "cy-Keepalive:WifiLock")
                wifiLock!!.acquire()
            }
        } catch (e: Exception) {
            Log.e("cy-Keepalive", "WiFi锁定失败")
        }
    }
    
    override fun wifiunlock(): Unit {
        if (wifiLock != null && wifiLock!!.isHeld()) {
            try {
                wifiLock!!.release()
            } catch (e: Exception) {
                Log.e("cy-Keepalive", "WiFi解锁失败")
            }
        }
        wifiLock = null
    }
    
    override fun toBackground(): Unit {
        // 将应用切到后台
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Launching the home screen moves the app to the background without finishing its
            // activities.
            getAppContext().startActivity(intent)
        } catch (e: Exception) {
            Log.e("cy-Keepalive", "返回后台失败")
        }
    }
    
    override fun getLiveTime(): Number {
        // For example, started at 1,000,000 and now 1,060,000 gives 60000 milliseconds.
        if (startTime > 0) {
            return System.currentTimeMillis() - startTime
        }
        return 0
    }
    
    // ========================================
    // 系统定时器 (CTimer)
    // ========================================
    
    fun getTimerCallback(timerId: Number): (() -> Unit)? {
        // Returns null for an unknown id or for any id cleared by cancelCSystemTimer.
        return systemTimerCallbacks.get(timerId)
    }

    override fun onStartCSystemTimer(intervalSeconds: Number, callback: () -> Unit): Unit {
        // Ids start at 1 and increase with every timer started.
        systemTimerCounter = systemTimerCounter + 1
        val timerId = systemTimerCounter
        
        systemTimerCallbacks.set(timerId, callback)
        
        // 使用Handler在主线程延迟执行
        val delay = intervalSeconds * 1000
        // Runnables posted to the main looper run on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        
        val runnable = SystemTimerRunnable(this, timerId, delay, handler)
        
        systemTimerRunnables.set(timerId, runnable)
        handler.postDelayed(runnable, delay.toLong())
    }
    
    override fun cancelCSystemTimer(): Unit {
        // Callbacks are cleared first, so getTimerCallback returns null for every earlier id.
        systemTimerCallbacks.clear()
        
        for ((_, runnable) in resolveUTSKeyIterator(systemTimerRunnables)) {
            // removeCallbacks drops any pending posts of this runnable from its Handler.
            runnable.handler?.removeCallbacks(runnable)
        }
        systemTimerRunnables.clear()
    }
    
    override fun clearAllCTimer(): Unit {
        cancelCSystemTimer()
    }
    
    // ========================================
    // 闹钟定时器 (AlarmManager)
    // ========================================
    
    /**
     * 闹钟到达：执行回调，interval 大于 0 时在 interval 毫秒后再次触发
     */
    private fun onAlarm() {
        // A broadcast that arrives after cancleAleraTask finds no callback and runs nothing.
        val callback = alarmTimerCallback ?: return
        // The callback runs before rescheduling, so an exception thrown from it skips the next
        // alarm.
        callback.invoke()
        if (alarmInterval > 0) {
            // Exact alarms fire once, so repetition is done by scheduling again; with interval
            // 60000 the next alarm comes one minute after this one ran.
            startAleraTask(alarmInterval, alarmInterval, callback)
        }
    }
    
    override fun startAleraTask(startTime: Number, interval: Number, callback: () -> Unit): Unit {
        // A new call replaces the stored callback and interval; the same action, package and
        // request code give an equal PendingIntent, so AlarmManager replaces any earlier alarm as
        // well.
        alarmTimerCallback = callback
        alarmInterval = interval
        
        val context = getAppContext()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        
        // 创建PendingIntent
        val intent = Intent("cy-Keepalive.ALARM_TIMER")
        intent.setPackage(context.getPackageName())
        
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        
        // The request code is fixed at 0, so only one alarm can be scheduled at a time.
        alarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
        
        // 设置闹钟
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Fires even when the device is idle in Doze, though the system limits how often; from
            // API 31 exact alarms need the exact-alarm permission.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, 
                System.currentTimeMillis() + startTime.toLong(), 
                alarmPendingIntent!!
            )
        } else {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP, 
                System.currentTimeMillis() + startTime.toLong(), 
                alarmPendingIntent!!
            )
        }
    }
    
    override fun cancleAleraTask(): Unit {
        // AlarmManager is only asked to cancel when an alarm was scheduled through this object.
        if (alarmPendingIntent != null) {
            val context = getAppContext()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(alarmPendingIntent!!)
        }
        alarmTimerCallback = null
        alarmPendingIntent = null
    }
}
