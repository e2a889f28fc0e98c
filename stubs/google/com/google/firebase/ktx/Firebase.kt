// Stand-in for Firebase's Kotlin entry point (not served here without Google's services): the receiver of
// `Firebase.messaging`.
package com.google.firebase.ktx

object Firebase
