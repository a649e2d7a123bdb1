/*
 * Sends a text message to a Discord webhook or a Telegram chat through the given OkHttpClient and
 * reports the outcome as a Boolean instead of throwing. Both methods wrap the message in a JSON
 * body, post it with a synchronous execute call, and turn blank inputs, unsuccessful responses and
 * any exception into false after logging.
 */
package com.example.data.remote

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class NotificationSender(private val client: OkHttpClient) {

    suspend fun sendDiscordWebhook(url: String, message: String): Boolean {
        // A blank URL returns false without any network call.
        if (url.isBlank()) return false
        return try {
            val json = JSONObject().apply {
                put("content", message)
            }
            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            // use closes the response body on every path; isSuccessful covers codes 200 to 299, so
            // for example a 404 returns false.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("NotificationSender", "Discord returned failed status code: ${response.code}")
                    false
                } else {
                    true
                }
            }
        } catch (e: Exception) {
            Log.e("NotificationSender", "Failed to send Discord webhook", e)
            false
        }
    }

    suspend fun sendTelegramMessage(token: String, chatId: String, message: String): Boolean {
        // Both the token and the chat id are needed, so either one blank gives false without a
        // request.
        if (token.isBlank() || chatId.isBlank()) return false
        return try {
            // The base URL comes from the system property terminko.telegram.url when set; the
            // token becomes part of the request path.
            val url = "${System.getProperty("terminko.telegram.url", "https://api.telegram.org")}/bot$token/sendMessage"
            val json = JSONObject().apply {
                put("chat_id", chatId)
                put("text", message)
                // With HTML parse mode the message text is read as markup, so a literal < in the
                // message is parsed as the start of a tag.
                put("parse_mode", "HTML")
            }
            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("NotificationSender", "Telegram returned failed status code: ${response.code}")
                    false
                } else {
                    true
                }
            }
        } catch (e: Exception) {
            Log.e("NotificationSender", "Failed to send Telegram message", e)
            false
        }
    }
}
