// Stand-in for Firebase Cloud Messaging's service base class (Google's push servers can't be had here).
// The app's subclass is registered for com.google.firebase.MESSAGING_EVENT; pushes are handed to onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
