/*
 * Asks an IP-info service for the caller's country without blocking; the lazily built client sends
 * the GET, and CountryCallback reports the name or null on an OkHttp worker thread.
 */
package app.geoip

import okhttp3.OkHttpClient
import okhttp3.Request

object CountryLookup {

    private val client by lazy {
        OkHttpClient.Builder().build()
    }

    // Получить страну на основе IP
    fun lookupCountry(callBack: (country: String?) -> Unit) {
        val request = Request.Builder()
            .url("https://api.infoip.io/")
            .get()
            .build()
        client.newCall(request).enqueue(CountryCallback(callBack))
    }
}
