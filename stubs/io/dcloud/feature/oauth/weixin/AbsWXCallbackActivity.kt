/*
 * Stand-in for the uni-app runtime's WeChat sign-in callback activity: sign-in is not rebuilt, so
 * it finishes once created.
 */
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
