/*
 * Runs a repeating wakeup alarm that fires every 70 seconds of elapsed realtime and sends a
 * broadcast back to this receiver. Each broadcast redraws the clock widgets while any are tracked,
 * and cancels the alarm once none are.
 */
package com.quanodor

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class AlarmReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent!!.action) {
            "com.quanodor.revibeservice" -> {
                // When no widget is tracked, the alarm cancels itself. Otherwise the draw data is
                // reloaded, a forced rebuild runs, and OnLock_Service is told the screen is on.
                if (!ClockWidgetProvider1.isWidgetActive()) {
                    setAlarm(context, false)
                } else {
                    quanodor.initDrawData(context)
                    ClockWidgetProvider1.refresh(context, true)
                    OnLock_Service.setScreenOn(true)
                }
            }
        }
    }

    companion object AlarmScheduler {
        private const val INTERVAL = 70000

        fun setAlarm(context: Context, set: Boolean) {
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                action = "com.quanodor.revibeservice"
            }

            // Request code 0 and the fixed action make every call match the same PendingIntent.
            // Scheduling therefore replaces the earlier alarm instead of adding one, and cancel
            // finds it.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            if (set) {
                if (ClockWidgetProvider1.isWidgetActive()) {
                    // fires every INTERVAL while a widget is active
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + INTERVAL, INTERVAL.toLong(), pendingIntent)
                }
            } else {
                alarmManager.cancel(pendingIntent)
            }
        }
    }
}
