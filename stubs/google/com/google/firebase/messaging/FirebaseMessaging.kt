// Stand-in for Firebase Cloud Messaging's client (Google's push servers can't be had here). It issues this install's
// registration token and keeps the subscribed topics, as the push server would. Only the members that the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /** This install's registration token: made once at random and kept for the process. */
    val token: Task<String> get() = Tasks.forResult(registrationToken)

    /** The topics this install is subscribed to. */
    private val topics: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun subscribeToTopic(topic: String): Task<Void?> = topicTask(topic) { topics.add(topic) }

    fun unsubscribeFromTopic(topic: String): Task<Void?> = topicTask(topic) { topics.remove(topic) }

    private fun topicTask(topic: String, change: () -> Unit): Task<Void?> =
        if (topic.isEmpty()) Tasks.forException(IllegalArgumentException("Topic name is empty"))
        else { change(); Tasks.forResult(null) }

    companion object {
        private val registrationToken = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
