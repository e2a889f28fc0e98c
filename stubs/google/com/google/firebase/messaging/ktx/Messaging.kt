// Stand-in for Firebase Cloud Messaging's Kotlin extension (Google's push servers can't be had here).
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

val Firebase.messaging: FirebaseMessaging get() = FirebaseMessaging.getInstance()
