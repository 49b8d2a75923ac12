/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the injected NotificationsSvc.
 * Message data is shown from a coroutine on the IO dispatcher, while token changes are forwarded
 * at once on the calling thread. onDestroy cancels the shared job, which stops any notification
 * work still pending.
 */
package com.solroro.studio.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NotificationMessagingService: FirebaseMessagingService(), KoinComponent {
    private val notificationsSvc: NotificationsSvc by inject()

    /**
     * With a SupervisorJob, one failed showNotification launch does not cancel the scope for later
     * messages.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    override fun onMessageReceived(message: RemoteMessage) {
        Log.v("FirebaseMessaging", "Message received, ${message.data["body"]}")

        coroutineScope.launch {
            notificationsSvc.showNotification(message.data)
        }
    }

    override fun onNewToken(token: String) {
        Log.v("FirebaseMessaging", "new token: $token")
        notificationsSvc.onFCMTokenChange(token)
    }

    override fun onDestroy() {
        job.cancel()

        super.onDestroy()
    }
}
