// Stand-in for Firebase Cloud Messaging's RemoteMessage (the real library is not served here): the data payload
// and the optional notification block, the members the app reads.
package com.google.firebase.messaging

/**
 * The library's RemoteMessage is built from a Bundle; this one takes the data map directly.
 */
class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}
