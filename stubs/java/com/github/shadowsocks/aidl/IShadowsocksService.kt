// Stand-in for the shadowsocks library's service binder interface (the library is not here).
package com.github.shadowsocks.aidl

interface IShadowsocksService
