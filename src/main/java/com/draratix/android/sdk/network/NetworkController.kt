package com.draratix.android.sdk.network

import com.draratix.android.sdk.utility.DraraTixLog
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The SDK's HTTP client.
 */
class NetworkController(private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) {

    /**
     * Fetches [url] on the IO dispatcher: the body of a 200 answer, null for any other answer or
     * when the server cannot be reached.
     */
    suspend fun get(url: String): String? = withContext(ioDispatcher) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    null
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: java.io.IOException) {
            DraraTixLog.e("Request to $url failed: ${e.localizedMessage}")
            null
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
