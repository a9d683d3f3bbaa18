/*
 * Provides a factory that returns a new KeepLiveImpl, and a JS entry point that wraps one in a
 * proxy and registers it with UTSBridge.
 */
package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.UTSBridge

val DEFAULT_CHANNEL_ID = "keeplive"
val DEFAULT_CHANNEL_NAME = "keeplive"
val DEFAULT_NOTIFICATION_ID:Number = 6234542
fun KeepLive():KeepLiveInterface{
    return KeepLiveImpl()
}

fun KeepLiveByJs():Int{
    // Each call builds a new KeepLiveImpl and proxy, then returns the Int that UTSBridge gives for
    // the registered instance.
    return UTSBridge.registerJavaScriptClassInstance(KeepLiveInterfaceByJsProxy(KeepLive()))
}
