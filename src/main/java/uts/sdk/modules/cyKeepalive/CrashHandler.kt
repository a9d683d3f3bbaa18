/*
 * Acts as an uncaught-exception handler: it logs the throwable, tries to start the app's launch
 * activity in a fresh task, and then kills the current process in every case.
 */
package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log

/**
 * 崩溃后重启应用界面
 */
class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e("cy-Keepalive", "应用崩溃，重启界面", throwable)
        try {
            val intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
            if (intent != null) {
                // NEW_TASK with CLEAR_TASK drops the crashed task's activities, so the relaunch
                // starts from an empty stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            Log.e("cy-Keepalive", "重启界面失败: ${e.message}")
        }
        // This runs after both the success and the failure path, so the crashed process never
        // keeps running.
        Process.killProcess(Process.myPid())
    }
}
