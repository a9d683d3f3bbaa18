/*
 * Turns screen-on and screen-off broadcasts into onScreenChanged(true) or onScreenChanged(false)
 * on the KeepLiveImpl it was built with, and ignores every other action; because its constructor
 * takes that argument, it can only be registered at runtime.
 */
package uts.sdk.modules.cyKeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 屏幕亮灭广播，交给 KeepLiveImpl.onScreenChanged
 */
class ScreenBroadcastReceiver(private val keepLive: KeepLiveImpl) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getAction() == Intent.ACTION_SCREEN_ON) {
            keepLive.onScreenChanged(true)
        } else if (intent.getAction() == Intent.ACTION_SCREEN_OFF) {
            keepLive.onScreenChanged(false)
        }
    }
}
