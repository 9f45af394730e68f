package com.telnono.drivekit.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.model.NotificationMessage
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import org.koin.core.scope.Scope

/**
 * The SDK's service, which keeps it running while the app is in the background. Components wake
 * it with an action naming what needs it.
 */
class DriveKitService : Service() {

    /**
     * Not bindable; components reach it only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is null when the system restarts a sticky service.
        Log.d("Service woken by ${intent?.action}", tag = LogTag.SYSTEM)
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY
    }

    companion object : ScopedKoinComponent {
        private const val CHANNEL_ID = "drivekit.service"

        override val scope: Scope
            get() = DriveKitDependencies.getDriveKitScope()

        /**
         * Starts the service, if it is not running, and hands it [action]. The system may refuse
         * while the app is in the background; that is only logged.
         */
        fun startWithAction(action: String) {
            val context: Context = scope.get()
            try {
                context.startService(Intent(context, DriveKitService::class.java).setAction(action))
            } catch (e: IllegalStateException) {
                Log.w("Service not started for $action", throwable = e, tag = LogTag.SYSTEM)
            }
        }

        fun sendAction(action: String) = startWithAction(action)

        /**
         * The notification the service shows in the foreground: the configured service message and
         * icon; null when no service message is configured.
         */
        fun foregroundNotification(): Notification? {
            val configuration = scope.get<ConfigurationManager>().getConfiguration()
            // Only the first Service message is used.
            val message = configuration.notificationMessages.filterIsInstance<NotificationMessage.Service>().firstOrNull()
                ?: return null
            val context: Context = scope.get()
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists only updates its name, so this can run on
            // every call.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, message.message, NotificationManager.IMPORTANCE_LOW))
            // The channel name and the notification text are both the configured message.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(configuration.notificationIcon)
                .setContentText(message.message)
                .setOngoing(true)
                .build()
        }
    }
}
