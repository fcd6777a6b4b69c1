/*
 * Stand-in for androidx.core's NotificationCompat (not served by the registries here): the members
 * GatewayService calls, handed on to the platform's Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Each setter passes straight to the platform Notification.Builder with no API-level checks,
 * unlike androidx, whose builder skips or emulates calls older Android lacks.
 */
object NotificationCompat {
    const val CATEGORY_SERVICE = Notification.CATEGORY_SERVICE
    const val FOREGROUND_SERVICE_IMMEDIATE = Notification.FOREGROUND_SERVICE_IMMEDIATE

    class Builder(context: Context, channelId: String) {
        private val b = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setOnlyAlertOnce(once: Boolean) = apply { b.setOnlyAlertOnce(once) }
        fun setSilent(silent: Boolean) = apply { b.setSilent(silent) }
        fun setCategory(category: String?) = apply { b.setCategory(category) }
        fun setForegroundServiceBehavior(behavior: Int) = apply { b.setForegroundServiceBehavior(behavior) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun build(): Notification = b.build()
    }
}
