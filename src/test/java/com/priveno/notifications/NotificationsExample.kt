/*
 * Prints what the manager produces instead of asserting on it. It schedules a banner and a
 * chronometer notification and prints the diagnostics, then fires every alarm and idles the main
 * looper. For each active notification, in id order, it prints where the notification opens and
 * walks the expanded view tree, printing each leaf's entry name and content.
 */
package com.priveno.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays Unity's part: schedules two notifications, fires their alarms and prints what was posted. */
@RunWith(RobolectricTestRunner::class)
class NotificationsExample {

    @Test
    fun scheduleAndPost() {
        val context = RuntimeEnvironment.getApplication()
        val manager = CustomNotificationManager(context)
        // The chronometer end is given in epoch seconds, fifteen minutes from now.
        val endTime = System.currentTimeMillis() / 1000 + 15 * 60

        manager.scheduleCustomNotification(
            1, 5, "notification_banner_collapsed|notification_banner_expanded",
            """{"txt_app_name":"Priveno","txt_body":"The pinata is back!","rnd_background":"pinata_notification_banner"}"""
        )
        manager.scheduleCustomNotification(
            2, 10, "notification_chrono_collapsed|notification_chrono_expanded",
            """{"txt_notification_title":"Race event","txt_notification_body":"Ends soon","chr_timer":"$endTime"}""",
            "race_event"
        )
        // Printed before any alarm fires, so both ids still count as active.
        println(manager.getAlarmDiagnostics())

        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.forEach { alarms.fireAlarm(it) }
        shadowOf(Looper.getMainLooper()).idle()

        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).activeNotifications
        // Sorting by id keeps the output order stable whatever order the shadow returns.
        for (shown in posted.sortedBy { it.id }) {
            val opens = shadowOf(shown.notification.contentIntent).savedIntent
            // A deep-link intent prints its data string; without one, the code falls back to the
            // explicit component's class name.
            println("Notification ${shown.id}, opens ${opens.dataString ?: opens.component?.className}")
            describe(shown.notification.bigContentView.apply(context, FrameLayout(context)))
        }
    }

    private fun describe(view: View) {
        // Only leaves are printed; each group just recurses into its children in index order.
        if (view is ViewGroup) return (0 until view.childCount).forEach { describe(view.getChildAt(it)) }
        // getResourceEntryName throws for a view without a resource id, so every leaf in these
        // layouts needs one.
        val name = view.resources.getResourceEntryName(view.id)
        // Chronometer extends TextView, so its branch has to come first or it would print as plain
        // text; an ImageView with no drawable prints nothing.
        when (view) {
            is Chronometer -> println("  $name: counts down ${view.isCountDown}, ${view.text}")
            is TextView -> println("  $name: ${view.text}")
            is ImageView -> view.drawable?.let { println("  $name: ${it.intrinsicWidth}x${it.intrinsicHeight} image") }
        }
    }
}
