/*
 * Drives a home-screen widget whose background image shows the current volume level of
 * OnLock_Service.streamType and whose two views send click broadcasts. The system creates a new
 * receiver for each broadcast, so the lasting state lives in the companion for the life of the
 * process: tracked ids, cached RemoteViews, the needsRefresh and isUpdating flags, the settings
 * observer and the daily PendingIntent. refreshWidgets rebuilds the per-widget views only when the
 * set of ids changed or a refresh was requested; refreshWidget then stamps the volume image on
 * each one and pushes it. Clicks come back to onReceive, which redraws each widget through
 * drawWidget, and a daily alarm resends the update broadcast.
 */
package com.quanodor

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.widget.RemoteViews
import java.io.File
import java.util.Calendar

class ClockWidgetProvider1 : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        registerVolumeObserver(context)

        refreshWidgets(context, appWidgetManager, appWidgetIds) // Refresh upon updates
        // This runs after refreshWidgets because setAlarm schedules only when isWidgetActive,
        // which reads the id list that refreshWidgets fills.
        AlarmReceiver.setAlarm(context, true)
    }

    private fun registerVolumeObserver(context: Context) {
        // Each broadcast gets a new receiver instance, so the observer is kept in the companion:
        // the null check stops a second one from being registered in this process.
        if (volumeObserver==null) {
            // registerContentObserver takes a ContentObserver, so AlarmData is one. Handler()
            // binds to the looper of the calling thread, which here is the receiver's thread.
            volumeObserver = AlarmData(Handler())
            volumeObserver!!.observe(context)

            // notifyForDescendants true makes the observer fire for a change to any setting under
            // Settings.System, not only for the table URI itself.
            context.contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI, true, volumeObserver!!)
        }
    }

    /**
     * Cancels the daily update alarm set by scheduleDailyUpdate. It cancels both the AlarmManager
     * entry and the PendingIntent itself, so a later FLAG_NO_CREATE lookup finds nothing. Matching
     * uses request code 0, the component and the action, and ignores extras.
     */
    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // After a process restart alarmIntent is null: the alarm's PendingIntent is looked up again.
        val alarmIntent = alarmIntent ?: PendingIntent.getBroadcast(context, 0,
            Intent(context, ClockWidgetProvider1::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PendingIntent.FLAG_NO_CREATE)
        if (alarmIntent != null) {
            alarmIntent.cancel()
            alarmManager.cancel(alarmIntent)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Runs on every broadcast so the observer is registered again after a process restart,
        // even when onUpdate is not called.
        registerVolumeObserver(context)

        // super.onReceive dispatches the standard widget actions, such as update with ids to
        // onUpdate and deleted to onDeleted, before the switch below sees them.
        super.onReceive(context, intent)

        when (val action = intent!!.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // Each update broadcast, including the daily one, schedules the alarm again.
                // setRepeating with an equal PendingIntent replaces the earlier alarm rather than
                // adding a second one.
                scheduleDailyUpdate(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                // Sent when the last instance is removed. Only the daily alarm is cancelled in
                // this branch.
                cancelAlarm(context)
            }
            else -> {
                // Click broadcasts carry "okopenthedoor" plus the widget id as their action; see
                // createClickIntent.
                if (action!!.contains("okopenthedoor")) {

                    val isButton = intent.extras!!.getBoolean("bButton")
                    // Marks the cached views stale so the next refreshWidgets call rebuilds them.
                    needsRefresh = true
                    if (isButton) {
                        // The button opens the quanodor activity. NEW_TASK is required to start an
                        // activity from a receiver context, and CLEAR_TOP with SINGLE_TOP brings
                        // an existing instance forward instead of stacking a new one.
                        val mIntent: Intent =
                            Intent().apply {
                                setClass(context, quanodor::class.java)
                                addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                )
                            }
                        context.startActivity(mIntent)
                    } else {

                        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

                        // Any other tap on the widget uses ADJUST_SAME with FLAG_SHOW_UI, which
                        // leaves the level unchanged and only shows the system volume panel.
                        audioManager.adjustStreamVolume(OnLock_Service.streamType,
                            AudioManager.ADJUST_SAME,
                            AudioManager.FLAG_SHOW_UI)
                    }
                    // Every instance is redrawn directly through drawWidget, which skips the
                    // isUpdating guard and the cached remoteViewsList.
                    val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, ClockWidgetProvider1::class.java))
                    for (appWidgetId in ids) {
                        drawWidget(context, AppWidgetManager.getInstance(context), appWidgetId, ids)
                    }
                }
            }
        }
    }

    companion object WidgetUpdater {
        private var volumeObserver: AlarmData? = null
        /**
         * Set by scheduleDailyUpdate and read by cancelAlarm; it is null in a new process until an
         * update broadcast arrives.
         */
        private var alarmIntent: PendingIntent? = null

        /**
         * Schedules a daily widget update broadcast.
         *
         * @param context application context
         */
        private fun scheduleDailyUpdate(context: Context) {
            val intent = Intent(context, ClockWidgetProvider1::class.java).apply {

                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                // AppWidgetProvider.onReceive reads EXTRA_APPWIDGET_IDS to call onUpdate, so
                // the daily broadcast updates every current instance.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, ClockWidgetProvider1::class.java)))
            }

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val calendar = Calendar.getInstance()
            // the next update runs at 00:00:01
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // now counts seconds since midnight and is below 1 only at exactly 00:00:00, when
            // today's 00:00:01 still lies ahead. Example: at 14:30:00, now is 14*3600 + 30*60 =
            // 52200, so day+1 is used.
            val now = calendar.get(Calendar.HOUR_OF_DAY)*60*60 + calendar.get(Calendar.MINUTE)*60 + calendar.get(Calendar.SECOND)
            // Calendar is lenient, so day+1 on 31 January rolls over to 1 February. set leaves the
            // millisecond field at its current value.
            calendar.set(year, month, if (now>=1) day+1 else day, 0, 0, 1)


            // Kept in the companion so cancelAlarm can cancel it. It stays null until
            // scheduleDailyUpdate has run in this process; cancelAlarm then looks it up.
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // RTC_WAKEUP uses wall-clock time and wakes the device. INTERVAL_DAY repeats every 24
            // hours from the first trigger.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                alarmIntent
            )
        }

        /**
         * Starts true so the first refreshWidgets call builds views. Clicks, forced refreshes, id
         * changes and failures set it; refreshWidgets clears it just before pushing.
         */
        private var needsRefresh: Boolean = true

        fun isRefreshNeeded(): Boolean {
            return needsRefresh
        }
        fun setNeedsRefresh(needsRefresh: Boolean) {
            this.needsRefresh = needsRefresh
        }

        /**
         * Re-entry guard for refreshWidgets, released on both its normal and its failing exit.
         */
        private var isUpdating: Boolean = false

        /**
         * Reads the id list kept by refreshWidgets, not AppWidgetManager, so it is false until the
         * first refresh in this process has run.
         */
        fun isWidgetActive(): Boolean = !widgetIds.isNullOrEmpty()

        /** Redraws every current widget's volume image, or rebuilds them all when force is set. */
        fun refresh(context: Context, force: Boolean) {
            // force only raises needsRefresh. The ids are always read fresh from AppWidgetManager.
            if (force) setNeedsRefresh(true)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            refreshWidgets(context, appWidgetManager, appWidgetManager.getAppWidgetIds(ComponentName(context, ClockWidgetProvider1::class.java)))
        }

        /**
         * Ids seen by the last refreshWidgets call. The helpers below dereference it with !!, so
         * refreshWidgets creates it before calling them.
         */
        private var widgetIds: ArrayList<Int>? = null
        private fun containsWidgetId(widgetId: Int): Boolean {
            // return inside the inline forEach exits containsWidgetId itself.
            widgetIds!!.forEach { id -> if (id == widgetId) return true }
            return false
        }

        /**
         * Adds the widget to the list.
         *
         * @param widgetId id of the widget
         * @return `true` when widget has been added to the list
         */
        private fun addWidgetId(widgetId: Int): Boolean {
            // Duplicates are skipped, so each id is tracked once.
            if (containsWidgetId(widgetId)) return false
            widgetIds!!.add(widgetId)
            return true
        }
        private fun removeWidgetId(widgetId: Int): Boolean {
            for (i in 0..widgetIds!!.size - 1)
            {
                if (widgetIds!![i] == widgetId)
                {
                    // remove takes the element here, not the index. The method returns right
                    // after, so the shrunken list is not indexed again.
                    widgetIds!!.remove(widgetIds!![i])
                    return true
                }
            }
            return false
        }
        /**
         * Removes widgetIds from the list that are not among the given widget ids.
         *
         * @param appWidgetIds ids of the widgets
         * @return `true` when widget has been removed from the list
         */
        private fun removeStaleWidgetIds(appWidgetIds: IntArray): Boolean {
            // Stale ids are collected first and removed afterwards, because removing from
            // widgetIds inside its own forEach would throw ConcurrentModificationException.
            // Example: tracked [3, 5, 7] and given [5, 7, 9] yield stale [3] and return true;
            // refreshWidgets adds 9 afterwards.
            var staleWidgetIds = ArrayList<Int>()
            // Compare really old widgets with new instances
            // Detects widgets to be removed away
            widgetIds!!.forEach { widgetId ->
                val contains = appWidgetIds.contains(widgetId)
                if (!contains)
                    staleWidgetIds.add(widgetId)
            }
            // Adjust old widgets with latest instances
            var adjusted = false
            staleWidgetIds.forEach { widgetId ->
                val removed = removeWidgetId(widgetId)
                if (removed) adjusted = true
            }
            return adjusted
        }
        private fun getDrawableId(context: Context, name: String) : Int {
            // getIdentifier accepts a "type/name" prefix, so "mipmap/ic_launcher" resolves under
            // mipmap despite the drawable default. An unknown name returns 0.
            return context.resources.getIdentifier(name, "drawable", "com.quanodor")
        }
        private fun createClickIntent(
            context: Context,
            viewId: Int,
            appWidgetId: Int,
            appWidgetIds: IntArray,
            bButton: Boolean
        ): PendingIntent {
            val mIntent = Intent(context, ClockWidgetProvider1::class.java).apply {

                // The request code is only the view id, so the widget id in the action is what
                // makes intents for different widgets differ under Intent.filterEquals. Without
                // it, all widgets would share one PendingIntent per view, and FLAG_UPDATE_CURRENT
                // would overwrite each other's extras.
                action = "okopenthedoor" + appWidgetId.toString()
                putExtra("viewId", viewId)
                putExtra("appWidgetIds", appWidgetIds)
                putExtra("bButton", bButton)
            }
            return PendingIntent.getBroadcast(
                context,
                viewId,
                mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Per-widget views from the last full rebuild. Later calls reuse them and only restamp the
         * volume image.
         */
        private var remoteViewsList: ArrayList<WidgetViewHolder>? = null
        /**
         * Syncs the tracked ids with appWidgetIds, rebuilds every widget's views when needed, then
         * pushes them. A pending refresh empties widgetIds, so every given id is added again and
         * the rebuild runs. Otherwise a rebuild happens only if an id appeared or vanished; if
         * none did, the cached holders are just restamped with the current volume.
         */
        fun refreshWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

            // A call that arrives while another is running returns at once and is not queued.
            if (isUpdating) return
            isUpdating = true

            if (widgetIds==null||isRefreshNeeded())
                widgetIds = ArrayList<Int>()
            if (callbacks==null||isRefreshNeeded())
                callbacks = ArrayList<BitmapCallback>()

            if (remoteViewsList == null)
                remoteViewsList = ArrayList<WidgetViewHolder>()

            // ids is a separate copy of appWidgetIds, made through a list.
            val ids:IntArray = toIntArray(ArrayList<Int>().apply { appWidgetIds.forEach { e -> this.add(e) } })
            if (removeStaleWidgetIds(ids)) {
                setNeedsRefresh(true)
            }
            ids.forEach { widgetId -> if (addWidgetId(widgetId)) {
                setNeedsRefresh(true)
            } }

            if (isRefreshNeeded()) {

                try {
                    // A pending refresh has just recreated callbacks above, so this notifies that
                    // new list.
                    notifyCallbacks()

                    // Draw data is loaded at most once per process, before quanodor.instance is
                    // read below.
                    if (!quanodor.isDrawDataLoaded)
                        quanodor.initDrawData(context)

                    remoteViewsList!!.clear()

                    val km =
                        context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    var isPhoneLock = false
                    // On P and later isKeyguardLocked is read, and inKeyguardRestrictedInputMode
                    // before that. The result chooses which quanodor state method runs before the
                    // views are built.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        isPhoneLock = km.isKeyguardLocked
                    } else {
                        isPhoneLock = km.inKeyguardRestrictedInputMode()
                    }

                    if (isPhoneLock)
                        quanodor.instance.showLockedState()
                    else
                        quanodor.instance.showUnlockedState()

                    ids.forEach { widgetId ->

                        val _myRemoteViews =
                            RemoteViews("com.quanodor", R.layout.hellowidget_layout1)

                        // 设置透明色并加载空背景
                        _myRemoteViews.setInt(
                            R.id.widgetlayoutbg,
                            "setBackgroundColor",
                            Color.argb(0, 0, 0, 0)
                        )
                        _myRemoteViews.setInt(
                            R.id.widgetlayoutbg,
                            "setBackgroundResource",
                            android.R.color.transparent
                        )
                        _myRemoteViews.setImageViewBitmap(R.id.widgetlayoutbg, null)

                        // 无自定义背景时用应用图标，否则加载 okbg1.png
                        when (quanodor.instance.customBackground) {
                            "" -> _myRemoteViews.setInt(
                                R.id.widgetlayoutbg,
                                "setBackgroundResource",
                                getDrawableId(context, "mipmap/ic_launcher")
                            )
                            else -> {
                                // okbg1.png is read from the app's files directory only if it
                                // exists; if it is missing, this branch sets no background.
                                val initBgFile = File(
                                    "${context.filesDir}",
                                    "okbg1.png"
                                )
                                if (initBgFile.exists()) {
                                    val background =
                                        BitmapFactory.decodeFile(initBgFile.absolutePath)
                                    _myRemoteViews.setImageViewBitmap(
                                        R.id.widgetlayoutbg,
                                        background
                                    )
                                }
                            }
                        }

                        // 设置透明色并加载自定义背景
                        _myRemoteViews.setInt(
                            R.id.widgetlayout,
                            "setBackgroundColor",
                            Color.argb(
                                quanodor.instance.iconPreview[0],
                                quanodor.instance.iconPreview[1],
                                quanodor.instance.iconPreview[2],
                                quanodor.instance.iconPreview[3]
                            )
                        )

                        // 设置不同的按钮背景
                        if (quanodor.instance.iconPreview[1] + quanodor.instance.iconPreview[2] + quanodor.instance.iconPreview[3] > 0x1E0 || quanodor.instance.iconPreview[0] == 0) {
                            // The first button drawable is used when red + green + blue exceeds
                            // 0x1E0 or when alpha is 0. Example: argb(255, 200, 200, 100) sums to
                            // 500, above 480, so imgbtn_states is used; argb(255, 40, 40, 40) sums
                            // to 120 and gets imgbtn_states1.
                            _myRemoteViews.setInt(
                                R.id.mybutton,
                                "setBackgroundResource",
                                R.drawable.imgbtn_states
                            )
                        } else {
                            _myRemoteViews.setInt(
                                R.id.mybutton,
                                "setBackgroundResource",
                                R.drawable.imgbtn_states1
                            )
                        }

                        // Each view gets its own click intent. bButton is false for the layout and
                        // true for the button, and it chooses the branch taken in onReceive.
                        _myRemoteViews.setOnClickPendingIntent(
                            R.id.widgetlayout,
                            createClickIntent(context, R.id.widgetlayout, widgetId, ids, false)
                        )
                        _myRemoteViews.setOnClickPendingIntent(
                            R.id.mybutton,
                            createClickIntent(context, R.id.mybutton, widgetId, ids, true)
                        )
                        // The holder keeps the views together with the id used for
                        // updateAppWidget. refreshWidget adds the volume image later.
                        val widgetInstance = WidgetViewHolder().apply{
                            views = _myRemoteViews
                            this@apply.widgetId = widgetId
                        }
                        remoteViewsList!!.add(widgetInstance)
                    }
                } catch (e: Exception) {
                    // On failure the refresh stays pending, the guard is released and nothing is
                    // pushed, so the widgets keep what they last showed.
                    e.printStackTrace()
                    setNeedsRefresh(true)
                    isUpdating = false
                    return
                }
            }

            // Cleared first, so a holder whose refresh fails leaves the refresh pending.
            setNeedsRefresh(false)
            // map is used only for its side effect. refreshWidget catches its own errors, so one
            // failing holder does not stop the others.
            remoteViewsList!!.map { viewHolder -> refreshWidget(context, appWidgetManager, viewHolder) }

            isUpdating = false
        }

        /**
         * Appends the volume image to a holder's cached RemoteViews and pushes them to its widget.
         */
        private fun refreshWidget(context: Context, appWidgetManager: AppWidgetManager, viewHolder: WidgetViewHolder) {

            try {

                // A holder with id -2 is pushed as it is, without a volume image.
                if (viewHolder.widgetId==-2)
                {
                    appWidgetManager.updateAppWidget(viewHolder.widgetId, viewHolder.views)
                    return
                }

                // 设置透明色并加载空背景
                viewHolder.views!!.setInt(
                    R.id.widgetlayoutbg,
                    "setBackgroundColor",
                    Color.argb(0, 0, 0, 0)
                )
                viewHolder.views!!.setInt(
                    R.id.widgetlayoutbg,
                    "setBackgroundResource",
                    android.R.color.transparent
                )

                viewHolder.views!!.setImageViewBitmap(R.id.widgetlayoutbg, null)


                // 按音量百分比设置背景
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

                val streamType = OnLock_Service.streamType
                val maxVolume = audioManager.getStreamMaxVolume(streamType)
                val currentVolume = audioManager.getStreamVolume(streamType)

                // The percentage is truncated. Example: max 15 and current 4 give 26, so r3;
                // current 0 gives r4; 10 of 15 gives 66, so r1. If max were 0, NaN converts to 0
                // and r4 is picked.
                val delta = ((currentVolume.toFloat() / maxVolume.toFloat()) * 100).toInt()
                val drawableId: Int = if (delta == 0) getDrawableId(context, "r4")
                else if (delta < 33) getDrawableId(context, "r3")
                else if (delta < 66) getDrawableId(context, "r2")
                else getDrawableId(context, "r1")


                // RemoteViews apply their actions in order, so this resource replaces the
                // transparent one set above.
                viewHolder.views!!.setInt(R.id.widgetlayoutbg, "setBackgroundResource", drawableId)

                appWidgetManager.updateAppWidget(viewHolder.widgetId, viewHolder.views!!)
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed push leaves the refresh pending for the next refreshWidgets call.
                setNeedsRefresh(true)
            }
        }
        /**
         * Ensures `list` to be an IntArray.
         *
         * @param list list of ints
         * @return array of ints
         */
        private fun toIntArray(list: List<Int>): IntArray {
            return list.toIntArray()
        }


        /**
         * refreshWidgets recreates this list when it is null or when a refresh is pending.
         */
        private var callbacks: ArrayList<BitmapCallback>? = null

        /**
         * Notifies all registered callbacks and flushes them.
         */
        private fun notifyCallbacks() {
            // Each callback receives null and then the list is emptied, so a callback is notified
            // at most once.
            callbacks!!.forEach { cb -> cb.onBitmap(null) }
            callbacks!!.clear()
        }

        /**
         * Builds and pushes one widget's complete views in a single pass: cleared background,
         * volume image, colours, button drawable and click intents. It neither reads nor fills
         * remoteViewsList, and unlike the rebuild in refreshWidgets it sets no custom background
         * image.
         */
        private fun drawWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, appWidgetIds: IntArray) {

            try {
                val myRemoteViews = RemoteViews("com.quanodor", R.layout.hellowidget_layout1)

                // 设置透明色并加载空背景
                myRemoteViews.setInt(
                    R.id.widgetlayoutbg,
                    "setBackgroundColor",
                    Color.argb(0, 0, 0, 0)
                )
                myRemoteViews.setInt(
                    R.id.widgetlayoutbg,
                    "setBackgroundResource",
                    android.R.color.transparent
                )
                myRemoteViews.setImageViewBitmap(R.id.widgetlayoutbg, null)

                // 设置不同的音量背景
                val audioManager =
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

                val streamType = OnLock_Service.streamType
                val maxVolume = audioManager.getStreamMaxVolume(streamType)
                val currentVolume = audioManager.getStreamVolume(streamType)

                // Uses the same truncated percentage and thresholds as refreshWidget.
                val delta = ((currentVolume.toFloat() / maxVolume.toFloat()) * 100).toInt()
                val drawableId: Int = if (delta == 0) getDrawableId(context, "r4")
                else if (delta < 33) getDrawableId(context, "r3")
                else if (delta < 66) getDrawableId(context, "r2")
                else getDrawableId(context, "r1")

                myRemoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", drawableId)

                // 设置透明色并加载自定义背景
                myRemoteViews.setInt(
                    R.id.widgetlayout,
                    "setBackgroundColor",
                    Color.argb(
                        quanodor.instance.iconPreview[0],
                        quanodor.instance.iconPreview[1],
                        quanodor.instance.iconPreview[2],
                        quanodor.instance.iconPreview[3]
                    )
                )

                // 设置不同的按钮背景
                if (quanodor.instance.iconPreview[1] + quanodor.instance.iconPreview[2] + quanodor.instance.iconPreview[3] > 0x1E0 || quanodor.instance.iconPreview[0] == 0) {
                    // Uses the same colour-sum test as the rebuild in refreshWidgets.
                    myRemoteViews.setInt(
                        R.id.mybutton,
                        "setBackgroundResource",
                        R.drawable.imgbtn_states
                    )
                } else {
                    myRemoteViews.setInt(
                        R.id.mybutton,
                        "setBackgroundResource",
                        R.drawable.imgbtn_states1
                    )
                }

                myRemoteViews.setOnClickPendingIntent(
                    R.id.widgetlayout,
                    createClickIntent(context, R.id.widgetlayout, appWidgetId, appWidgetIds, false)
                )
                myRemoteViews.setOnClickPendingIntent(
                    R.id.mybutton,
                    createClickIntent(context, R.id.mybutton, appWidgetId, appWidgetIds, true)
                )

                appWidgetManager.updateAppWidget(appWidgetId, myRemoteViews)
            } catch (e: Exception) {
                e.printStackTrace()
                // The error is logged and a refresh is marked pending; this widget keeps what it
                // showed before.
                setNeedsRefresh(true)
            }
        }
    }
    /**
     * Pairs a widget id with the views built for it; widgetId is 0 until set.
     */
    class WidgetViewHolder{
        var views: RemoteViews? = null
        var widgetId: Int = 0
    }
    class BitmapCallback {
        /**
         * onBitmap has an empty body, so notifying this class does nothing.
         */
        fun onBitmap(bitmap: Bitmap?) {}
    }

    /**
     * The tracked ids are not changed here. Deleted ids are dropped by the next refreshWidgets
     * call through removeStaleWidgetIds.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }
}
