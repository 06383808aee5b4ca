/*
 * Keeps one process-wide helper that fills the Shadowsocks profile store with four fixed profiles,
 * binds to the background service and passes its state changes to registered listeners. initialize
 * rebuilds the profiles and then calls startService, which connects the lazily built
 * ShadowsocksConnection using the lazily built ConnectionCallback. The callback writes each
 * reported state into state and then notifies every StateListener in callbacks, in the order they
 * were added. A listener added after a change sees only later changes, so it can read state for
 * the current value.
 */
package app.vpn

import android.app.Application
import android.content.Context
import app.logging.AppLogger
import com.lanlevio.translator.home.freetext.speech.R
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import e.d.b.h.h_2

class VpnHelper private constructor() {

    companion object {
        /**
         * The SYNCHRONIZED lazy means the first getInstance call from any thread builds the single
         * instance, and every other caller waits for and gets that same object.
         */
        private val lazyInstance =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { VpnHelper() }

        fun getInstance(): VpnHelper {
            return lazyInstance.value
        }
    }

    interface StateListener {
        fun onStateChanged(state: BaseService.State)
    }

    /**
     * A plain list that allows duplicates: a listener added twice is notified twice, and remove
     * drops only its first match.
     */
    private val callbacks by lazy { arrayListOf<StateListener>() }

    /**
     * Each server string goes through h_2.a once, when the helper is constructed, and becomes the
     * fourth Profile argument in initialize.
     */
    private val server1 = h_2.a("lHCpsnPQWN3dXDKvDL4sjmSi/y5fSO1RmfecMDtvrlqunpq5LjQqjhSdyf9Yq3Y7kja558fdw4t9\n" +
            "    7d/f2XIngw==")

    private val server2 = h_2.a("PMkfVbxOa6meoonUhGCLyDeMTsdbOVi9/BbWy7+76ZKZV1rrDHEFNv5B03LBEFq5HP35odxGpfQx\n" +
            "    VyqPhSa7/g==")
    private val server3 = h_2.a("Y+oeULoJf6KI1+QXh4AJmNdDTVjz4i9T+tE54aI82rDX3U5u8IR3657cD6bfZi4zylDNrg3gavQG\n" +
            "    /L2KZNSSTg==")
    private val server4 = h_2.a("Cr8jT36ll6gNGaKYke1IiPMPuyl4mYB27uifClgqACur/BTmguY8S1SLU43yOMIC1R5012A8sHrC\n" +
            "    qS/wtax/NA==")


    /**
     * Starts as Idle and is updated only from ConnectionCallback.stateChanged, so it holds the
     * last state the service reported.
     */
    var state = BaseService.State.Idle

    private val serviceManager = lazy { ShadowsocksConnection() }
    private val connectionCallback = lazy { ConnectionCallback(this) }

    fun initialize(application: Application) {


        try {
            // Clear runs before the creates, so each initialize call rebuilds the store from ids 1
            // to 4.
            ProfileManager.clear()

            // All four profiles share the app name and 812 and differ only in id and server
            // string.
            ProfileManager.createProfile(Profile(1L, application.getString(R.string.app_name), 812, server1))

            ProfileManager.createProfile(Profile(2L, application.getString(R.string.app_name), 812, server2))

            ProfileManager.createProfile(Profile(3L, application.getString(R.string.app_name), 812, server3))

            ProfileManager.createProfile(Profile(4L, application.getString(R.string.app_name), 812, server4))

        } catch (bug: Exception) {
            // Any exception from clear or a create is logged and swallowed, so the profiles after
            // the failing one are skipped, but startService still runs.
            AppLogger.logException(bug)
        }
        startService(application.applicationContext)

    }


    /**
     * Connects to the VPN service through the library
     */
    fun startService(context: Context) {
        // Both lazies are built on the first call, so later startService calls reuse the same
        // connection and callback objects.
        serviceManager.value.connect(context, connectionCallback.value)
    }

    fun addCallback(callback: StateListener) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: StateListener) {
        callbacks.remove(callback)
    }

    /**
     * Holds the helper so it can write its state and reach its private callbacks list.
     */
    class ConnectionCallback(
        private val vpn: VpnHelper
    ) : ShadowsocksConnection.Callback {
        override fun onServiceConnected(service: IShadowsocksService) {
            AppLogger.logDebugTagged("vpn", "onServiceConnected")
        }

        override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
            AppLogger.logDebugTagged("vpn", "stateChanged: $state  $profileName  $msg")
            // state is set before the listeners run, so a listener that reads VpnHelper.state sees
            // the new value.
            vpn.state = state
            vpn.callbacks.forEach { it.onStateChanged(state) }
        }

        override fun onServiceDisconnected() {
            // This and the other remaining overrides only call super and log; they leave state and
            // the listeners untouched.
            super.onServiceDisconnected()
            AppLogger.logDebugTagged("vpn", "onServiceDisconnected:")
        }

        override fun onBinderDied() {
            super.onBinderDied()
            AppLogger.logDebugTagged("vpn", "onBinderDied")
        }

        override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
            super.trafficUpdated(profileId, stats)
            AppLogger.logDebugTagged("vpn", "trafficUpdated ")
        }

        override fun trafficPersisted(profileId: Long) {
            super.trafficPersisted(profileId)
            AppLogger.logDebugTagged("vpn", "trafficPersisted")
        }
    }


}
