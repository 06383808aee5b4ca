/*
 * Sends an image file to one of three remote OCR endpoints as a multipart POST and reports the
 * recognized words through a callback. A single shared instance, created lazily through the
 * companion, owns one lazily built OkHttp client that every request reuses. recognizeText builds
 * the form, picks an endpoint at random and enqueues the call. On a 200 reply it joins the words
 * of the first parsed result into one string. A failed call, a non-200 code, an empty body or a
 * missing JSON field ends in onError instead.
 */
package e.a.b.a.ocr

import android.content.Context
import com.lanlevio.translator.base.app.MainApp
import app.logging.AppLogger
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject

class OcrHelper {
    private

    /**
     * Resolved on first access, so MainApp.instance must already be set by then or the !! throws.
     */
    val context: Context by lazy() {
        MainApp.instance!!
    }
    /**
     * Built once and shared by every request, so its connection pool and timeouts apply to all OCR
     * calls.
     */
    private val httpClient: OkHttpClient by lazy() {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    return chain.proceed(chain.request())
                }
            }).build()
    }
    /**
     * Each request goes to one entry chosen at random; a failed call is reported, not retried on
     * another entry.
     */
    private val endpoints = listOf(
        "https://apipro1.ocr.space/parse/image",
        "https://apipro2.ocr.space/parse/image",
        "https://apipro3.ocr.space/parse/image"
    )


    companion object {
        // SYNCHRONIZED makes concurrent first callers receive the same OcrHelper.
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            OcrHelper()
        }
    }


    fun getClient() = httpClient


    /**
     * languageType is only compared with the "NULL" sentinel and is not itself sent; for example
     * "eng" selects engine 1, while the default selects engine 2.
     */
    fun recognizeText(filePath: String, callback: OcrCallback, languageType: String = "NULL") {
        val file = File(filePath)
        // filetype comes from the file's extension, so "photo.jpg" sends "jpg"; isOverlayRequired
        // is sent as true because the parser below reads the TextOverlay lines of the reply.
        val requestBody = MultipartBody.Builder()
            .apply {
                // Engine 1 when a language is given, engine 2 otherwise
                if (languageType != "NULL") {
                    addFormDataPart(
                        "OCREngine", "1"
                    )
                } else {
                    addFormDataPart(
                        "OCREngine", "2"
                    )
                }
            }.addFormDataPart("isOverlayRequired", "true")
            .addFormDataPart("filetype", file.extension)
            .addFormDataPart(
                "file", file.name, file.asRequestBody("multipart/form-data".toMediaType())
            ).setType(MultipartBody.FORM).build()

        AppLogger.logDebugTagged("ocr_helper", "scanTextFromImg: $filePath")
        getClient()
            .newCall(
                Request
                    .Builder()
                    .url(endpoints.random())
                    .header("apikey", "YOUR_OCR_SPACE_API_KEY")
                    .post(requestBody)
                    .build()
            ).enqueue(object : Callback {
                // Enqueued callbacks run on an OkHttp worker thread, so an OcrCallback must switch
                // threads before touching views.
                override fun onFailure(call: Call, e: IOException) {
                    AppLogger.logDebugTagged("ocr_helper", "onError: $e")
                    callback.onError()
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.code == 200) {
                        // string() consumes the body, so it is read once here and reused for both
                        // logging and parsing.
                        val json = response.body?.string()
                        AppLogger.logDebugTagged("ocr_helper", "json: $json")
                        if (json.isNullOrEmpty()) {
                            callback.onError()
                            return
                        }
                        try {
                            // Only the first ParsedResults entry is read; a missing key or an
                            // empty array throws a JSONException, which the catch below turns into
                            // onError.
                            val jsonArray =
                                JSONObject(json).getJSONArray("ParsedResults")
                                    .getJSONObject(0).getJSONObject("TextOverlay")
                                    .getJSONArray("Lines")
                            val text = StringBuilder()
                            for (i in 0 until jsonArray.length()) {
                                val words = jsonArray.getJSONObject(i).getJSONArray("Words")
                                for (j in 0 until words.length()) {
                                    val word = words.getJSONObject(j)
                                    text.append(word.getString("WordText"))
                                    // Every word is followed by a blank line, so words from the
                                    // same line are separated too: Lines with the words "Hello"
                                    // and "world" give "Hello", a blank line, "world" and another
                                    // blank line.
                                    text.append("\n\n")
                                }
                            }
                            val resultStr = text.toString()

                            AppLogger.logDebugTagged("ocr_helper", "resultStr: $resultStr")
                            callback.onSuccess(resultStr)
                        } catch (e: Exception) {
                            AppLogger.logDebugTagged("ocr_helper", "failed:$e")
                            callback.onError()
                        }
                    } else {
                        // The error body is only logged; the callback receives neither the status
                        // code nor the message.
                        AppLogger.logDebugTagged(
                            "ocr_helper", "onError: ${response.body?.string()}"
                        )
                        callback.onError()
                    }


                }
            })


    }

    interface OcrCallback {
        fun onSuccess(result: String)
        fun onError()
    }

}
