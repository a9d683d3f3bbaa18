/*
 * Stand-in for the uni-app runtime's Application and main activity, which no registry serves.
 */
package io.dcloud

import android.app.Activity
import android.app.Application
import io.dcloud.uts.UTSAndroid

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        UTSAndroid.appContext = this
    }
}

class HostMainActivity : Activity()
