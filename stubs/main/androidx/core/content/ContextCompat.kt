/*
 * Stand-in for androidx.core's ContextCompat (not served by the registries here): the members the
 * app calls, handed on to the platform's Context.
 */
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.os.Process

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
