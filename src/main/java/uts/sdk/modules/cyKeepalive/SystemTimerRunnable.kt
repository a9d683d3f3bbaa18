/*
 * Runs a timer callback and then posts itself again on handler after delayMs. The cycle repeats
 * while KeepLiveImpl still returns a callback for timerId; when the lookup returns null, no new
 * post is made.
 */
package uts.sdk.modules.cyKeepalive

import android.os.Handler

open class SystemTimerRunnable(
    private val keepLive: KeepLiveImpl,
    private val timerId: Number,
    private val delayMs: Number,
    val handler: Handler
) : Runnable {
    override fun run() {
        // 检查定时器是否仍然存在
        val callback = keepLive.getTimerCallback(timerId)
        if (callback != null) {
            // 执行回调
            callback.invoke()

            // 重新调度
            handler.postDelayed(this, delayMs.toLong())
        }
    }
}
