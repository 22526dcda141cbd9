/*
 * Tests CustomNotificationManager under Robolectric. Each test schedules with an id, a delay, a
 * "collapsed|expanded" layout pair, JSON whose keys name view ids, and an optional event. The
 * shadow AlarmManager records the alarms, fireAlarms triggers them, and the shadow
 * NotificationManager is then inspected. JUnit builds a new instance for each test, so the manager
 * and shadows start empty each time.
 */
package com.priveno.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Layout config for tests that ignore content: two layout names joined by '|'. A config without
 * the '|' posts nothing (see malformedOrUnknownLayoutConfigPostsNothing).
 */
private const val PLAIN = "notification_collapsed|notification_expanded"

@RunWith(RobolectricTestRunner::class)
class CustomNotificationTest {

    private val context = RuntimeEnvironment.getApplication()
    private val manager = CustomNotificationManager(context)
    /**
     * The manager and both shadows share the application context, so the shadows see exactly what
     * the manager schedules and posts.
     */
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * Firing only runs the alarm handling; idling the main looper then runs any work it queued, so
     * the notification exists before assertions run.
     */
    private fun fireAlarms() {
        alarms.scheduledAlarms.forEach { alarms.fireAlarm(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * bigContentView is a RemoteViews, so it has to be inflated into a throwaway parent before
     * bound values can be read; !! fails the test if the id is absent.
     */
    private fun <T : View> Notification.expandedView(id: Int): T =
        bigContentView.apply(context, FrameLayout(context)).findViewById<T>(id)!!

    @Test
    fun scheduledBannerIsPostedWithBoundViewsWhenItsAlarmFires() {
        // Each key is a view id: txt_ keys set text and rnd_background names the image resource
        // drawn into that view.
        val data = """{"txt_app_name":"Priveno","txt_body":"Race starts","rnd_background":"pinata_notification_banner"}"""
        assertTrue(manager.scheduleCustomNotification(7, 60, "notification_banner_collapsed|notification_banner_expanded", data, "race"))

        fireAlarms()

        // Once fired, the id no longer counts as scheduled, and diagnostics drop back to the empty
        // message.
        assertFalse(manager.isNotificationScheduled(7))
        assertEquals("0 active custom alarms.", manager.getAlarmDiagnostics())
        val posted = notifications.getNotification(7)
        assertEquals("Race starts", posted.expandedView<TextView>(R.id.txt_body).text.toString())
        val banner = (posted.expandedView<ImageView>(R.id.rnd_background).drawable as BitmapDrawable).bitmap
        // The banner bitmap is expected to span the full display width; its centre pixel must have
        // this exact colour and its top-left corner must be transparent.
        assertEquals(context.resources.displayMetrics.widthPixels, banner.width)
        assertEquals(Color.rgb(0xC2, 0x18, 0x5B), banner.getPixel(banner.width / 2, banner.height / 2))
        assertEquals(Color.TRANSPARENT, banner.getPixel(0, 0))
        val open = shadowOf(posted.contentIntent).savedIntent
        // The event string becomes the query of the deep link, and resolveActivity checks that an
        // intent filter maps the link to the player activity.
        assertEquals("priveno://livenotification?event=race", open.dataString)
        assertEquals(UnityPlayerActivity::class.java.name,
            context.packageManager.resolveActivity(open, 0)!!.activityInfo.name)
    }

    @Test
    fun chronometerCountsDownToAFutureEndAndShowsZeroForAPastOne() {
        // chr_timer holds an end time in epoch seconds; this one is 90 s ahead, while "1000" below
        // lies far in the past.
        val end = System.currentTimeMillis() / 1000 + 90
        manager.scheduleCustomNotification(1, 0, "notification_chrono_collapsed|notification_chrono_expanded", """{"chr_timer":"$end"}""")
        manager.scheduleCustomNotification(2, 0, "notification_chrono_collapsed|notification_chrono_expanded", """{"chr_timer":"1000"}""")
        fireAlarms()

        val running = notifications.getNotification(1).expandedView<Chronometer>(R.id.chr_timer)
        assertTrue(running.isCountDown)
        val remaining = running.base - SystemClock.elapsedRealtime()
        // end truncates the current time to whole seconds, so up to a second can already be gone;
        // the range 89 000..90 000 ms allows for that.
        assertTrue("$remaining ms left", remaining in 89_000..90_000)
        val ended = notifications.getNotification(2).expandedView<Chronometer>(R.id.chr_timer)
        assertFalse(ended.isCountDown)
        // A past end time gives a stopped chronometer fixed at 00:00 rather than a negative count.
        assertEquals("00:00", ended.text.toString())
    }

    @Test
    fun reschedulingKeepsOneAlarmAndCancellingRemovesIt() {
        // Scheduling id 3 a second time replaces its alarm, so exactly one remains.
        manager.scheduleCustomNotification(3, 60, PLAIN, "{}")
        manager.scheduleCustomNotification(3, 120, PLAIN, "{}")
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(manager.isNotificationScheduled(3))
        assertFalse(manager.isNotificationScheduled(4))

        // Cancelling id 4, which was never scheduled, must not disturb id 3.
        manager.cancelNotification(4)
        manager.cancelNotification(3)

        assertFalse(manager.isNotificationScheduled(3))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun endRemovesAShownNotification() {
        manager.scheduleCustomNotification(5, 0, PLAIN, "{}")
        fireAlarms()
        assertNotNull(notifications.getNotification(5))

        manager.endNotification(5)

        assertNull(notifications.getNotification(5))
    }

    @Test
    fun diagnosticsListAllIdsUpTo20AndOnlyBothEndsAbove() {
        assertEquals("0 active custom alarms.", manager.getAlarmDiagnostics())

        listOf(4, 9).forEach { manager.scheduleCustomNotification(it, 60, PLAIN, "{}") }
        assertEquals("Total Active: 2. IDs: 4, 9", manager.getAlarmDiagnostics())

        (0..29).forEach { manager.scheduleCustomNotification(it, 60, PLAIN, "{}") }
        // Rescheduling 0..29 replaces the alarms for 4 and 9, so the total is 30, not 32. Above 20
        // ids, only the first 10 and last 10 are listed.
        assertEquals(
            "Total Active: 30. First 10: 0, 1, 2, 3, 4, 5, 6, 7, 8, 9... Last 10: 20, 21, 22, 23, 24, 25, 26, 27, 28, 29",
            manager.getAlarmDiagnostics()
        )
    }

    @Test
    fun malformedOrUnknownLayoutConfigPostsNothing() {
        // One layout name with no '|', then an unknown second name; neither posts anything, and
        // the return values are not checked.
        manager.scheduleCustomNotification(1, 0, "notification_collapsed", "{}")
        manager.scheduleCustomNotification(2, 0, "notification_collapsed|no_such_layout", "{}")
        fireAlarms()

        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun invalidJsonStillPostsAndNoDeeplinkOpensTheLauncher() {
        // Invalid JSON still posts. With no event, the content intent names the player activity as
        // an explicit component instead of carrying a deep link.
        manager.scheduleCustomNotification(1, 0, PLAIN, "not json")
        fireAlarms()

        val open = shadowOf(notifications.getNotification(1).contentIntent).savedIntent
        assertEquals(UnityPlayerActivity::class.java.name, open.component!!.className)
    }

    @Test
    fun exactAlarmIsUsedWithPermissionAndATenMinuteWindowWithout() {
        // With exact-alarm permission, the alarm window is WINDOW_EXACT; without it, the call
        // still returns true but uses a 600 000 ms (ten minute) window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(manager.scheduleCustomNotification(1, 60, PLAIN, "{}"))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertTrue(manager.scheduleCustomNotification(2, 60, PLAIN, "{}"))

        assertEquals(listOf(ShadowAlarmManager.WINDOW_EXACT, 600_000L), alarms.scheduledAlarms.map { it.windowLengthMs })
    }
}
