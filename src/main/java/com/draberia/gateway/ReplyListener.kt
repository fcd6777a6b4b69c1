/*
 * Reads other apps' notifications: one whose title or person/shortcut hint holds a phone number is
 * a chat reply, forwarded through Inbound.forward with the posting app as the channel.
 */
package com.draberia.gateway

import android.app.Notification
import android.app.Person
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class ReplyListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        Store.init(this)
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val from = NotifSender.phoneIn(title)
            ?: NotifSender.phoneIn(sbn.notification.shortcutId)
            ?: extras.getParcelableArrayList(Notification.EXTRA_PEOPLE_LIST, Person::class.java)
                ?.firstNotNullOfOrNull { NotifSender.phoneIn(it.uri) }
            ?: return
        val body = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: return
        if (Inbound.forward(from, body, sbn.postTime, sbn.packageName)) {
            GatewayService.wake(GatewayService.Wake.FLUSH)
        }
    }
}
