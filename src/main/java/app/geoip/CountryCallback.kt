/*
 * Turns an asynchronous HTTP reply into one country name: the callback gets the "country_long"
 * field of a 200 JSON body, or null on a network failure, any other status or a body that fails to
 * parse.
 */
package app.geoip

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class CountryCallback(val callback: (country: String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code == 200) {
            try {
                val jsonData = JSONObject(response.body?.string())
                callback(jsonData.getString("country_long"))
            } catch (e: Exception) {
                callback(null)
            }

        } else {
            response.close()
            callback(null)
        }
    }

}
