// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the real library is not served here).
// Only the members that the app calls: a plain Service whose hooks the push service (here the launcher's
// `push` command, or a test) invokes directly.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Unlike the library's class, nothing here turns delivered intents into calls of these hooks.
 */
abstract class FirebaseMessagingService : Service() {
    /** Called when the push service issues a new registration token. */
    open fun onNewToken(token: String) {}

    /** Called for each message delivered to this app. */
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
