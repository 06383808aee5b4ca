// Stand-in for the shadowsocks library's server profile (the library is not here).
package com.github.shadowsocks.database

class Profile(val id: Long, val name: String, val remotePort: Int, val host: String)
