/*
 * Handles a broadcast by reading a boolean flag from private preferences and, only when it is
 * true, starting the app's own launch activity; the action of the incoming intent is never
 * checked.
 */
package uts.sdk.modules.cyKeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 开机自启：开机广播到达时，若已开启自启则打开应用
 */
class BootReceiver : BroadcastReceiver() {
    companion object {
        const val PREFS_NAME = "cy-Keepalive"
        const val KEY_AUTO_START = "autoStartEnabled"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as false, so nothing is launched until the flag has been stored as
        // true.
        if (!prefs.getBoolean(KEY_AUTO_START, false)) return
        val launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
        if (launchIntent != null) {
            // A receiver's context is not an activity, so starting one needs NEW_TASK.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launchIntent)
        }
    }
}
