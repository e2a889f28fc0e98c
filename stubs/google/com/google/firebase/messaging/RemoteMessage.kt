// Stand-in for Firebase Cloud Messaging's message (Google's push servers can't be had here): a data map and, for
// notification messages, a title and body, the way the push server delivers a message.
package com.google.firebase.messaging

class RemoteMessage(
    private val from: String?,
    private val data: Map<String, String>,
    private val notification: Notification? = null
) {
    fun getFrom(): String? = from

    fun getData(): Map<String, String> = data

    /** Null for a data-only message. */
    fun getNotification(): Notification? = notification

    class Notification(private val title: String?, private val body: String?) {
        fun getTitle(): String? = title

        fun getBody(): String? = body
    }
}
