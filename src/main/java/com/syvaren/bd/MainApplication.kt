package com.syvaren.bd

import android.app.Application
import com.onesignal.OneSignal

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The app id is a setting: R.string.onesignal_app_id
        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id))
    }
}
