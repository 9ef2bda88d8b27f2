package com.velleria.yinchaoclient

import android.app.Application
import com.velleria.yinchaoclient.listener.AppLifecycleListener

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Registered once for the whole app, so the page hears when the app goes to the background.
        registerActivityLifecycleCallbacks(AppLifecycleListener)
    }
}
