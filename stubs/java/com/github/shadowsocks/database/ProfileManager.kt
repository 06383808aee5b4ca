// Stand-in for the shadowsocks library's profile store (the library is not here): clear() forgets
// every profile, createProfile(profile) keeps one.
package com.github.shadowsocks.database

object ProfileManager {
    val profiles = arrayListOf<Profile>()

    fun clear() {
        profiles.clear()
    }

    fun createProfile(profile: Profile): Profile {
        profiles.add(profile)
        return profile
    }
}
