// Stand-in for the shadowsocks library's profile store (the library is not here), under the names
// the app calls: a() forgets every profile, b(profile) keeps one.
package com.github.shadowsocks.database

object ProfileManager {
    val profiles = arrayListOf<Profile>()

    fun a() {
        profiles.clear()
    }

    fun b(profile: Profile): Profile {
        profiles.add(profile)
        return profile
    }
}
