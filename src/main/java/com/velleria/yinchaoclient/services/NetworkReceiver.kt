package com.velleria.yinchaoclient.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Registered by MainActivity for CONNECTIVITY_ACTION; hands whether the device is connected to the
 * action that MainActivity sets.
 */
class NetworkReceiver : BroadcastReceiver() {

    private var onNetworkChangedAction : ((Boolean) -> Unit)? = null

    fun setOnNetworkChangedAction(action: (Boolean) -> Unit) {
        onNetworkChangedAction = action
    }

    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val isConnected = connectivityManager.activeNetworkInfo?.isConnected == true
        onNetworkChangedAction?.invoke(isConnected)
    }
}
