/*
 * Adapts a KeepLiveInterface for the JavaScript side. Each ByJs method passes its arguments
 * unchanged to the wrapped instance and returns that instance's result. Listener methods take a
 * UTSCallback and turn it into the plain Kotlin function type the interface expects. The wrapper
 * is built on first use and stored in the callback's fnJS field, so later calls with the same
 * callback reuse it. KeepLiveByJs creates one proxy around a new KeepLiveImpl and registers it
 * with UTSBridge.
 */
package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.UTSCallback

/**
 * All methods are open and keep no state besides __instance, so overriding one changes only that
 * single call.
 */
open class KeepLiveInterfaceByJsProxy(ins: KeepLiveInterface ) {

    /**
     * Set once in init from the constructor argument. Every method reads it, and no code in this
     * class assigns it again.
     */
    lateinit var __instance: KeepLiveInterface

    /**
     * Runs during construction, so __instance is set before any ByJs method can be called and the
     * lateinit check never fails here.
     */
    init {
        __instance = ins
    }

    open fun setTitleByJs(title: String) {
        __instance.setTitle(title)
    }

    open fun setContentByJs(content: String) {
        __instance.setContent(content)
    }

    open fun setSmallIconByJs( iconName: String){
        __instance.setSmallIcon(iconName)
    }

    open fun setLargeIconByJs( iconName: String){
       __instance.setLargeIcon(iconName)
    }


    open fun setChannelIdByJs( channelId: String){
         __instance.setChannelId(channelId)
    }

    open fun setChannelNameByJs( channelName: String){
         __instance.setChannelName(channelName)
    }


    open fun setChannelImportanceByJs( importance: Number){
         __instance.setChannelImportance(importance)
    }

    open fun setLockscreenVisibilityByJs( visibility: Number){
         __instance.setLockscreenVisibility(visibility)
    }
    open fun enableVibrationByJs(enable:Boolean ){
         __instance.enableVibration(enable)
    }
    open fun setNotifaicationSoundEnableByJs(enable:Boolean ){
         __instance.setNotifaicationSoundEnable(enable)
    }

    open fun setNotifationIdByJs( id: Number){
         __instance.setNotifationId(id)
    }

    open fun setNotifationMsgGroupByJs( group: String){
         __instance.setNotifationMsgGroup(group)
    }

    open fun setNotifationExterDataByJs( data: String){
         __instance.setNotifationExterData(data)
    }

    open fun setAutoCancelByJs( autoCancel: Boolean){
         __instance.setAutoCancel(autoCancel)
    }

    open fun updateNotificationByJs(){
         __instance.updateNotification()
    }
    open fun cancelNotifationByJs( id: Number){
         __instance.cancelNotifation(id)
    }
    open fun cancelGroupNotifaonByJs( group: String){
         __instance.cancelGroupNotifaon(group)
    }

    open fun registerByJs(){
         __instance.register()
    }
    open fun unregisterByJs(){
         __instance.unregister()
    }


    open fun restartByJs(){
         __instance.restart()
    }


    /**
     * Returns the implementation's answer directly; the proxy adds no caching and no default
     * value.
     */
    open fun isRunningByJs():Boolean{
        return  __instance.isRunning()
    }

    open fun checkAppNotificationByJs():Boolean{
        return __instance.checkAppNotification()
    }

    open fun goNotificationSettingByJs(){
         __instance.goNotificationSetting()
    }

    // JS 回调首次使用时包装为原生函数并缓存到 fnJS
    open fun onOpenNotificationSettingByJs(callback: UTSCallback){
        // Checks fnJS first. On the first call it is null, so a wrapper is built and stored. On a
        // second call with the same UTSCallback, the stored wrapper is passed again, so the
        // implementation gets the same function object both times.
        __instance.onOpenNotificationSetting((if (callback.fnJS != null) {
            callback.fnJS
        } else {
            // The wrapper only forwards the Boolean, so when the implementation calls it with
            // true, the JS callback receives true.
            callback.fnJS = fun(enabled: Boolean) {
                callback(enabled)
            }
            callback.fnJS
        }) as (enabled: Boolean) -> Unit)
    }

    open fun setWakeLockByJs(type: Number,tag: String){
        __instance.setWakeLock(type,tag)

    }
  
    open fun acquireByJs(timeout: Number){
        __instance.acquire(timeout)

    }

    open fun releaseAcquireByJs(){
        __instance.releaseAcquire()
    }

    open fun isIgnoringBatteryOptimizationsByJs():Boolean{
        return __instance.isIgnoringBatteryOptimizations()
    }

    open fun requestIgnoreBatteryOptimizationsByJs(){
        __instance.requestIgnoreBatteryOptimizations()

    }

    open fun setBackgroundMusicEnabledByJs( enabled: Boolean){
        __instance.setBackgroundMusicEnabled(enabled)

    }

    open fun setMusicVolByJs( vol: Number){
        __instance.setMusicVol(vol)

    }

    open fun setMusicIdByJs( musicId: String){
        __instance.setMusicId(musicId)

    }
  
    open fun onAddBackgroundCallbackByJs( callback: UTSCallback){
        // Uses the same fnJS caching as onOpenNotificationSettingByJs; the wrapper forwards
        // whatever Boolean the implementation supplies.
        __instance.onAddBackgroundCallback((if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(isBackground: Boolean) {
                callback(isBackground)
            }
            callback.fnJS
        }) as (isBackground: Boolean) -> Unit)

    }
  
    open fun onAddScreenListenerCallbackByJs( callback: UTSCallback){
        // Uses the same caching pattern; the screen-state Boolean passes straight through.
        __instance.onAddScreenListenerCallback((if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(isScreenOn: Boolean) {
                callback(isScreenOn)
            }
            callback.fnJS
        }) as (isScreenOn: Boolean) -> Unit)

    }

    open fun onAddNotificationClickListenerByJs( callback: UTSCallback){
        // Uses the same caching, but the wrapper forwards a String, the data argument the
        // implementation gives when it calls back.
        __instance.onAddNotificationClickListener((if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(data: String) {
                callback(data)
            }
            callback.fnJS
        }) as (data: String) -> Unit)

    }

    open fun setAutoStartEnableByJs( enable: Boolean){
        __instance.setAutoStartEnable(enable)
    }

    open fun  doStartApplicationWithPackageNameByJs( packageName: String){
        __instance.doStartApplicationWithPackageName(packageName)
    }

    open fun hideRecentTaskByJs( hide: Boolean){
        __instance.hideRecentTask(hide)
    }

    open fun goAndroidSystemAppSettingByJs(){
        __instance.goAndroidSystemAppSetting()
    }

    open fun setCrashRestartUIEnabledByJs( enabled: Boolean){
        __instance.setCrashRestartUIEnabled(enabled)
    }
    open fun wifilockByJs(){
        __instance.wifilock()
    }

    open fun wifiunlockByJs(){
        __instance.wifiunlock()
    }

    open fun toBackgroundByJs() {
        __instance.toBackground()
    }
    /**
     * Returns the implementation's Number unchanged, with no unit conversion in the proxy.
     */
    open fun getLiveTimeByJs():Number{
        return __instance.getLiveTime()
    }

    open fun onStartCSystemTimerByJs( intervalSeconds: Number,callback: UTSCallback){
        // intervalSeconds passes through unconverted, so any change from seconds to milliseconds
        // happens in the implementation. The no-argument wrapper is cached in fnJS like the
        // others.
        __instance.onStartCSystemTimer(intervalSeconds, (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun() {
                callback()
            }
            callback.fnJS
        }) as () -> Unit)
    }
    open fun cancelCSystemTimerByJs(){
        __instance.cancelCSystemTimer()
    }
    open fun clearAllCTimerByJs(){
        __instance.clearAllCTimer()
    }

    open fun startAleraTaskByJs( startTime: Number, interval: Number,callback: UTSCallback){
        // startTime and interval pass through unchanged, and the no-argument wrapper is cached in
        // fnJS, so repeat calls with one callback reuse it.
        __instance.startAleraTask(startTime, interval, (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun() {
                callback()
            }
            callback.fnJS
        }) as () -> Unit)
    }

    open fun cancleAleraTaskByJs(){
        __instance.cancleAleraTask()
    }

}
