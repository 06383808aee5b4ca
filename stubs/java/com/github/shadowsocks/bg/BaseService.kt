// Stand-in for the shadowsocks library's service states (the library is not here).
package com.github.shadowsocks.bg

object BaseService {
    enum class State {
        Idle,
        Connecting,
        Connected,
        Stopping,
        Stopped,
    }
}
