/*
 * Runs when a scheduled alarm fires. It reads the extras set at scheduling, inflates the two
 * layouts named in the config, fills both from one JSON object and posts one notification under
 * the alarm's id. Layouts, view ids, drawables and the small icon are all resolved by name at run
 * time. A name that resolves to 0 either ends the receive or is skipped. bindDataToRemoteView
 * routes each JSON key by its prefix to text, a plain image, a rounded image, a circular image or
 * a countdown; the image helpers decode the drawable and reshape it before passing a bitmap to the
 * views.
 */
package com.priveno.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.widget.RemoteViews

import androidx.core.net.toUri

import kotlin.math.min

import org.json.JSONObject

class CustomNotificationReceiver : BroadcastReceiver() {

    private val TAG = "UnityNotif"

    override fun onReceive(context: Context, intent: Intent) {

        // Without an id extra the id is 0, and that value is still used for cancelling, the
        // content intent's request code and the posted notification.
        val id = intent.getIntExtra("id", 0)
        // The alarm has fired, so its PendingIntent goes too and the id no longer counts as scheduled.
        CustomNotificationManager(context).cancelNotification(id)
        val layoutConfig = intent.getStringExtra("layout_config") ?: return

        // Format: "<collapsed layout>|<expanded layout>"
        val configParts = layoutConfig.split("|")
        // Exactly one separator is required. Both "a|b|c" (three parts) and "a" (one part) end the
        // receive without posting anything.
        if (configParts.size != 2) return

        val collapsedLayoutName = configParts[0]
        val expandedLayoutName = configParts[1]

        val packageName = context.packageName
        val collapsedResId = context.resources.getIdentifier(collapsedLayoutName, "layout", packageName)
        val expandedResId = context.resources.getIdentifier(expandedLayoutName, "layout", packageName)

        // If either layout name fails to resolve, nothing is posted.
        if (collapsedResId == 0 || expandedResId == 0) {
            return
        }

        val collapsedRemoteViews = RemoteViews(packageName, collapsedResId)
        val expandedRemoteViews = RemoteViews(packageName, expandedResId)
        // Missing view data becomes an empty object, which binds nothing and leaves both layouts
        // as inflated.
        val viewDataJson = intent.getStringExtra("view_data") ?: "{}"

        // A parse or binding failure is only printed. The notification is still posted with
        // whatever was bound before the failure.
        try {
            val data = JSONObject(viewDataJson)
            bindDataToRemoteView(context, collapsedRemoteViews, data, isExpandedNotification = false)
            bindDataToRemoteView(context, expandedRemoteViews, data, isExpandedNotification = true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "Live Notifications"

        // Notification channels exist from Android 8 on. Calling this with the same channel id on
        // every receive does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Hexa Notifications", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        val deeplink = intent.getStringExtra("deeplink")
        // The deeplink value is appended to the query as it stands. setPackage limits resolution
        // of the view intent to this app's own activities.
        val contentIntent = if (!deeplink.isNullOrEmpty()) {
            val uri = "priveno://livenotification?event=$deeplink".toUri()
            val deeplinkIntent = Intent(Intent.ACTION_VIEW, uri)
            deeplinkIntent.setPackage(packageName)
            deeplinkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            PendingIntent.getActivity(context, id, deeplinkIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)!!
        } else {
            // With no deeplink, tapping the notification opens the app's launch activity.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_IMMUTABLE)!!
        }

        // The system default app icon is used when no drawable named icon_small exists.
        val smallIconResId = context.resources.getIdentifier("icon_small", "drawable", packageName)
        val notifSmallIcon = if (smallIconResId != 0) smallIconResId else android.R.drawable.sym_def_app_icon

        // The decorated style has the system draw its standard header around the custom collapsed
        // and expanded views. Auto-cancel removes the notification when it is tapped.
        val notification = androidx.core.app.NotificationCompat.Builder(context, channelId)
            .setSmallIcon(notifSmallIcon)
            .setStyle(androidx.core.app.NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(collapsedRemoteViews)
            .setCustomBigContentView(expandedRemoteViews)
            .setContentIntent(contentIntent)
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(id, notification)
    }

    // Binds JSON values to views by id name; the key prefix selects how the value is applied
    private fun bindDataToRemoteView(context: Context, remoteViews: RemoteViews, data: JSONObject, isExpandedNotification: Boolean) {

        val packageName = context.packageName
        val keys = data.keys()

        // Each key must name a view id in this package. A key with no such view, or with none of
        // the prefixes below, is ignored. Every value is read as a string, so an img_, rnd_ or
        // cir_ value is a drawable name.
        while (keys.hasNext()) {
            val key = keys.next()
            val valueString = data.getString(key)

            val viewResId = context.resources.getIdentifier(key, "id", packageName)
            if (viewResId == 0) continue

            when {
                key.startsWith("txt_") -> {
                    remoteViews.setTextViewText(viewResId, valueString)
                }

                key.startsWith("img_") -> {
                    val drawableResId = context.resources.getIdentifier(valueString, "drawable", packageName)
                    if (drawableResId != 0) {
                        remoteViews.setImageViewResource(viewResId, drawableResId)
                    }
                }

                key.startsWith("rnd_") -> {
                    val drawableResId = context.resources.getIdentifier(valueString, "drawable", packageName)
                    if (drawableResId != 0) {
                        applyRoundedBitmap(context, remoteViews, viewResId, drawableResId, isExpandedNotification)
                    }
                }

                key.startsWith("cir_") -> {
                    val drawableResId = context.resources.getIdentifier(valueString, "drawable", packageName)
                    if (drawableResId != 0) {
                        applyCircularBitmap(context, remoteViews, viewResId, drawableResId)
                    }
                }

                key.startsWith("chr_") -> {
                    // Value is an end time in epoch seconds
                    try {
                        // Seconds become milliseconds so the value compares with
                        // currentTimeMillis.
                        val endTimeMillis = valueString.toLong() * 1000L
                        val currentTimeMillis = System.currentTimeMillis()

                        if (endTimeMillis > currentTimeMillis) {
                            // A chronometer base is measured on elapsedRealtime, not wall-clock
                            // time, so the remaining wall-clock duration is added to the current
                            // elapsedRealtime. For example, an end 300 s from now gives
                            // durationToEnd 300000 and a base 300000 ms ahead. The countdown then
                            // shows 05:00 and runs toward zero.
                            val elapsedRealtimeBaseline = SystemClock.elapsedRealtime()
                            val durationToEnd = endTimeMillis - currentTimeMillis
                            val precisionBaseTime = elapsedRealtimeBaseline + durationToEnd

                            remoteViews.setChronometer(viewResId, precisionBaseTime, null, true)
                            remoteViews.setChronometerCountDown(viewResId, true)
                        } else {
                            // An end time at or before now stops the chronometer and sets its text
                            // to 00:00.
                            remoteViews.setChronometer(viewResId, SystemClock.elapsedRealtime(), null, false)
                            remoteViews.setChronometerCountDown(viewResId, false)
                            remoteViews.setTextViewText(viewResId, "00:00")
                        }
                    } catch (e: Exception) {
                        // A value that is not a number is printed and skipped, and the loop
                        // continues with the next key.
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun applyRoundedBitmap(
        context: Context,
        remoteViews: RemoteViews,
        viewResId: Int,
        drawableResId: Int,
        isExpandedNotificationBg: Boolean
    ) {
        // decodeResource gives null for drawables it cannot decode as bitmaps, such as vectors,
        // and the view is then left unchanged.
        val original = BitmapFactory.decodeResource(context.resources, drawableResId)
        if (original == null) return

        val density = context.resources.displayMetrics.density
        // This is 24 dp in pixels; at density 2.75 it gives 66 px.
        val cornerRadiusPixels = 24 * density

        val finalWidth: Int
        val finalHeight: Int

        // The target keeps the image's aspect ratio. An expanded view spans the screen width, so a
        // 1080 px wide screen and an 800x400 image give 1080x540. A collapsed view takes the
        // collapsed height and derives its width. Because the ratio is kept, the center crop trims
        // at most rounding pixels.
        if (isExpandedNotificationBg) {
            finalWidth = context.resources.displayMetrics.widthPixels
            val ratio = original.height.toFloat() / original.width
            finalHeight = (finalWidth * ratio).toInt()
        } else {
            finalHeight = getNotificationCollapsedHeightPx(context)
            val ratio = original.width.toFloat() / original.height
            finalWidth = (finalHeight * ratio).toInt()
        }

        val finalBitmap = createRoundedCroppedBitmap(original, finalWidth, finalHeight, cornerRadiusPixels)
        remoteViews.setImageViewBitmap(viewResId, finalBitmap)
    }

    private fun applyCircularBitmap(
        context: Context,
        remoteViews: RemoteViews,
        viewResId: Int,
        drawableResId: Int
    ) {
        val original = BitmapFactory.decodeResource(context.resources, drawableResId) ?: return

        // The output has the source's size, and the radius comes from the shorter side. A 200x100
        // image gets a radius-50 circle centered at (100,50), with both side strips left
        // transparent.
        val circularBitmap = Bitmap.createBitmap(original.width, original.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(circularBitmap)
        val paint = Paint()
        val rect = Rect(0, 0, original.width, original.height)

        paint.apply {
            isAntiAlias = true
            color = 0xFF424242.toInt()
        }
        // The canvas is cleared to transparent and an opaque circle is drawn on it. SRC_IN then
        // keeps source pixels only where the circle has alpha, so the paint color matters only for
        // its full alpha.
        canvas.drawARGB(0, 0, 0, 0)
        val radius = min(original.width, original.height) / 2f
        canvas.drawCircle(original.width / 2f, original.height / 2f, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(original, rect, rect, paint)

        remoteViews.setImageViewBitmap(viewResId, circularBitmap)
    }

    /**
     * The platform dimen is looked up by name. If it is absent, the height falls back to 64 dp,
     * for example 192 px at density 3.
     */
    fun getNotificationCollapsedHeightPx(context: Context): Int {
        val res = context.resources
        val resourceId = res.getIdentifier("notification_min_height", "dimen", "android")
        if (resourceId != 0) {
            return res.getDimensionPixelSize(resourceId)
        }
        val density = res.displayMetrics.density
        return (64 * density).toInt()
    }

    // Scales the source to cover the target (center crop) and clips it to a rounded rectangle
    private fun createRoundedCroppedBitmap(
        source: Bitmap,
        targetW: Int,
        targetH: Int,
        radius: Float
    ): Bitmap {
        val output = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        // The larger ratio makes the scaled source cover the whole target. For example, 100x100
        // into 300x150 gives scale 3, a 300x300 image and dy of -75, so 75 px are cut from the top
        // and from the bottom.
        val scale = maxOf(
            targetW.toFloat() / source.width,
            targetH.toFloat() / source.height
        )
        val newW = source.width * scale
        val newH = source.height * scale

        val dx = (targetW - newW) / 2f
        val dy = (targetH - newH) / 2f

        val dest = RectF(dx, dy, dx + newW, dy + newH)

        val paint = Paint().apply { isAntiAlias = true; color = 0xFF424242.toInt()  }
        val targetRect = RectF(0f, 0f, targetW.toFloat(), targetH.toFloat())
        // The opaque rounded rectangle acts as a mask. SRC_IN on the next draw keeps only the
        // source pixels inside it, leaving the corners transparent.
        canvas.drawRoundRect(targetRect, radius, radius, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, null, dest, paint)

        return output
    }
}
