/*
 * Declares the full contract that KeepLiveImpl fulfils and that KeepLiveInterfaceByJsProxy
 * forwards to one method at a time. It covers notification settings, service control, locks,
 * background music, listeners, repeating timers and an alarm task. Numeric arguments are typed as
 * Number, so each implementation decides how to convert them. The JS proxy hands listener methods
 * plain Kotlin function types, built from JS callbacks.
 */
package uts.sdk.modules.cyKeepalive

interface KeepLiveInterface {
	// 通知
	fun setTitle(title: String);
	fun setContent(content: String);
	fun setSmallIcon( iconName: String);
	fun setLargeIcon( iconName: String);
	fun setChannelId( channelId: String);
	fun setChannelName( channelName: String);
	fun setChannelImportance(importance: Number);
	fun setLockscreenVisibility( visibility: Number);
	fun enableVibration( enable: Boolean);
	fun setNotifaicationSoundEnable( enable: Boolean);
	fun setNotifationId( id: Number);
	fun setNotifationMsgGroup( group: String);
	fun setNotifationExterData( data: String);
	fun setAutoCancel( autoCancel: Boolean);
	fun updateNotification();
	fun cancelNotifation( id: Number);
	fun cancelGroupNotifaon( group: String);

	// 守护
	fun register();
	fun unregister();
	fun restart();
	fun isRunning(): Boolean;
	fun checkAppNotification()	: Boolean;
	fun goNotificationSetting();
	/**
	 * The JS proxy passes a Boolean wrapper here, cached in the UTSCallback's fnJS, so registering
	 * one JS callback twice passes the same function object.
	 */
	fun onOpenNotificationSetting( callback:(enabled:Boolean)->Unit);

	//锁升级
	fun setWakeLock(type: Number,tag: String);

	fun acquire( timeout: Number);

	fun releaseAcquire();
	//仅android有效
	fun isIgnoringBatteryOptimizations(): Boolean;
	//仅android有效
	fun requestIgnoreBatteryOptimizations();
	fun setBackgroundMusicEnabled( enabled: Boolean);
	fun setMusicVol( vol: Number);
	fun setMusicId( musicId: String);
	//仅android有效
	fun onAddBackgroundCallback( callback:(isBackground:Boolean)->Unit);
	fun onAddScreenListenerCallback( callback:(isScreenOn:Boolean)->Unit);
	fun onAddNotificationClickListener( callback:(data:String)->Unit);
	fun setAutoStartEnable( enable: Boolean);
	fun doStartApplicationWithPackageName( packageName: String);
	fun hideRecentTask( hide: Boolean);
	fun goAndroidSystemAppSetting();
	fun setCrashRestartUIEnabled( enabled: Boolean);

//安卓特有的wifi锁
	fun wifilock();
	fun wifiunlock();
	fun toBackground();
	fun getLiveTime(): Number;
//定时挂载
	fun onStartCSystemTimer( intervalSeconds: Number,callback:()->Unit);
	fun cancelCSystemTimer();
	fun clearAllCTimer();
//闹钟
	fun startAleraTask( startTime: Number, interval: Number,callback:()->Unit);
	fun cancleAleraTask();
}
