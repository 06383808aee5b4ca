/*
 * Translates text by fetching Google's mobile translation web page and taking the text of the
 * elements with class result-container. The call blocks the calling thread, with each timeout
 * capped at ten seconds, and any failure is logged and returned as null.
 */
package app.translate

import app.logging.AppLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class GoogleWebTranslator {

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    companion object

    fun translate(text: String, srcCode: String, tgtCode: String): String? {
        AppLogger.logInfo("GpWebPageTranslator translate")
        // Only the text is URL-encoded, with the platform default charset; srcCode and tgtCode go
        // into the query as given.
        val url = "https://translate.google.com/m?sl=$srcCode&tl=$tgtCode&q=${URLEncoder.encode(text)}"

        try {
            val request: Request = Request.Builder()
                .url(url)
                .get()
                .build()

            // Perform the network request synchronously
            val response: Response = client.newCall(request).execute()
            val bodyStr = response.body?.string()
            AppLogger.logInfo("GpWebPageTranslator bodyStr: $bodyStr")
            if (bodyStr.isNullOrEmpty()) {
                return null
            }
            // parse the HTML page and take the text of the result block
            val doc = Jsoup.parse(bodyStr)

            // If no element has that class, text() of the empty selection is an empty string,
            // which the controller treats as a failure.
            return doc?.body()?.getElementsByClass("result-container")?.text()
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
        return null
    }
}
