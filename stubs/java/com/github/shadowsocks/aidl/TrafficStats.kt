// Stand-in for the shadowsocks library's traffic figures (the library is not here).
package com.github.shadowsocks.aidl

class TrafficStats
