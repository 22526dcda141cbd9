/*
 * Schedules, looks up and cancels alarms that later broadcast to CustomNotificationReceiver, which
 * builds and posts the notification. Each alarm is keyed by its integer id, passed as the
 * PendingIntent request code alongside an intent whose action and target never vary. Lookups with
 * FLAG_NO_CREATE therefore find what scheduling created, and extras play no part in matching. The
 * receiver posts its notification under the same id, which lets endNotification remove both a
 * pending alarm and a shown notification.
 */
package com.priveno.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

class CustomNotificationManager(private val context: Context) {

    /**
     * Every id gets the same action and target. Only the request code passed next to this intent
     * tells alarms apart.
     */
    private fun getBaseIntent(id: Int): Intent {
        return Intent(context, CustomNotificationReceiver::class.java).apply {
            action = "com.priveno.notifications.SHOW_CUSTOM_NOTIFICATION"
        }
    }

    fun scheduleCustomNotification(
        id: Int,
        delaySeconds: Int,
        layoutConfig: String,
        viewDataJson: String,
        deeplink: String? = null
    ): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = getBaseIntent(id).apply {
            putExtra("id", id)
            putExtra("layout_config", layoutConfig)
            putExtra("view_data", viewDataJson)
            putExtra("deeplink", deeplink)
        }

        // FLAG_UPDATE_CURRENT makes rescheduling a still-pending id overwrite the stored extras.
        // Setting an alarm with an equal PendingIntent replaces the earlier alarm rather than
        // adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            id, 
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Multiplying by 1000L widens to Long first, so large delays cannot overflow Int. For
        // example, 90 seconds becomes now plus 90000 ms. A zero or negative delay gives a time
        // already passed.
        val triggerTime = System.currentTimeMillis() + (delaySeconds * 1000L)

        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // Without this permission the alarm may fire anywhere up to ten minutes after
                // triggerTime, and the call still returns true.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                } else {
                    // Without exact alarm permission, fall back to a 10 minute window
                    alarmManager.setWindow(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        60000L * 10,
                        pendingIntent
                    )
                    Log.w("UnityNotifications", "Exact alarm permission missing. Used setWindow fallback.")
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
            }
            true
        } catch (e: IllegalStateException) {
            // The limit case is recognised only by matching the exception text. Every failure path
            // returns false instead of throwing.
            if (e.message?.contains("Maximum limit of concurrent alarms 500 reached") == true) {
                Log.e("UnityNotifications", "ALARM LIMIT REACHED! Rejected ID: $id. The 500 limit is full.")
            } else {
                Log.e("UnityNotifications", "IllegalStateException scheduling ID $id: ${e.message}")
            }
            false
        } catch (e: Exception) {
            Log.e("UnityNotifications", "General exception scheduling ID $id: ${e.message}")
            false
        }
    }

    /**
     * Nothing happens when no matching PendingIntent exists. Cancelling the PendingIntent itself,
     * not only the alarm, is what makes isNotificationScheduled report false afterwards.
     */
    fun cancelNotification(id: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = getBaseIntent(id)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            id,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )

        pendingIntent?.let {
            alarmManager.cancel(it)
            it.cancel()
        }
    }

    /**
     * This also clears a notification the receiver has already posted under this id.
     */
    fun endNotification(id: Int) {
        cancelNotification(id)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
    }

    /**
     * The receiver cancels the PendingIntent when the alarm fires, so a delivered alarm reads as
     * not scheduled.
     */
    fun isNotificationScheduled(id: Int): Boolean {
        val intent = getBaseIntent(id)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            id,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        return pendingIntent != null
    }

    fun getAlarmDiagnostics(): String {
        var activeCount = 0
        val activeIds = mutableListOf<Int>()
        
        // Only ids 0 to 100 are probed, so ids outside that range are never counted.
        for (id in 0..100) {
            val intent = getBaseIntent(id)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                activeCount++
                activeIds.add(id)
            }
        }

        if (activeCount == 0) {
            return "0 active custom alarms."
        }
        
        val result = StringBuilder()
        result.append("Total Active: $activeCount. ")
        
        // Ids are collected in ascending order. With more than 20, only the first ten and last ten
        // are shown, so for 25 hits the middle five are omitted.
        if (activeIds.size <= 20) {
            result.append("IDs: ${activeIds.joinToString(", ")}")
        } else {
            result.append("First 10: ${activeIds.take(10).joinToString(", ")}... Last 10: ${activeIds.takeLast(10).joinToString(", ")}")
        }
        
        return result.toString()
    }
}
