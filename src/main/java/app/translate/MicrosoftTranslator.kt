/*
 * Translates text through the Microsoft Translator REST API version 3.0. It sends one JSON item
 * per call and reads the first translation of the first result. The request runs synchronously on
 * the caller's thread. A missing or malformed reply, an empty translation or any thrown exception
 * is logged and becomes null.
 */
package app.translate

import app.logging.AppLogger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class MicrosoftTranslator {
    private val client by lazy {
        OkHttpClient.Builder().build()
    }

    companion object

    fun translate(
        text: String,
        srcCode: String?,
        tgtCode: String
    ): String? {
        AppLogger.logInfo("Micrsoft translate: $srcCode-$tgtCode-$text")
        try {
            // the text is quoted so that it cannot break the JSON body
            val body: RequestBody = RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                "[\n    {\"Text\":${JSONObject.quote(text)}}\n]"
            )
            val urlBuilder = StringBuilder()
            urlBuilder.append("https://api.cognitive.microsofttranslator.com/translate?api-version=3.0")
            urlBuilder.append("&to=").append(tgtCode)
            // A null srcCode leaves out the from parameter, so the service picks the source
            // language itself, as the detectedLanguage field in the sample reply shows.
            if (srcCode != null) {
                urlBuilder.append("&from=").append(srcCode)
            }
            // POST is used because the text travels in the JSON body rather than in the URL.
            val request: Request = Request.Builder()
                .url(urlBuilder.toString())
                .post(body) // Set the request method to POST and the body
                .addHeader("Ocp-Apim-Subscription-Key", "YOUR_TRANSLATOR_SUBSCRIPTION_KEY")
                .addHeader("Content-type", "application/json; charset=UTF-8")
                .build()

            // Perform the network request synchronously
            val response: Response = client.newCall(request).execute()
            val bodyStr = response.body?.string()
            AppLogger.logInfo("Micrsoft bodyStr: $bodyStr")
            if (!bodyStr.isNullOrEmpty()) {
                // Parse the response JSON
                try {
                    // [{"detectedLanguage":{"language":"en","score":1.0},
                    // "translations":[{"text":"Вы говорите на русском?","to":"ru"}]}]
                    val jsonArray = JSONArray(bodyStr)
                    // Only the first array element is read, which matches the single text item
                    // sent; an empty array throws here and is caught below.
                    val jsonObj = jsonArray[0] as JSONObject

                    val translations = jsonObj.getJSONArray("translations")
                    val translation = translations.getJSONObject(0)
                    val translatedText = translation.getString("text")
                    // An empty translated string falls through to the failure log and null, so
                    // callers never get an empty result from this method.
                    if (translatedText.isNotEmpty()) {
                        AppLogger.logInfo("translatedText: $translatedText")
                        return translatedText
                    }
                } catch (e: Exception) {
                    AppLogger.logException(e)
                }
            }
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
        AppLogger.logInfo("onTextTranslatedFailure")
        return null
    }
}
