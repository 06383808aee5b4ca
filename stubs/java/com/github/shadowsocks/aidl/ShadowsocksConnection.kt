// Stand-in for the shadowsocks library's service connection (the library and its VPN service are
// not here): connect reports the service connected, then the state Stopped, on the main thread.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.bg.BaseService

class ShadowsocksConnection {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun trafficPersisted(profileId: Long) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    fun connect(context: Context, callback: Callback) {
        Handler(Looper.getMainLooper()).post {
            callback.onServiceConnected(object : IShadowsocksService {})
            callback.stateChanged(BaseService.State.Stopped, null, null)
        }
    }
}
