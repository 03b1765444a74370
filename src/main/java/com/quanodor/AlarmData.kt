/*
 * Calls ClockWidgetProvider1.refresh with false on every change of the observed content. observe
 * only stores the application context and does not register the observer, so it must run before
 * the first onChange, which dereferences that context with !!.
 */
package com.quanodor

import android.content.Context
import android.database.ContentObserver
import android.os.Handler

/**
 * Watches Settings.System, where the volume levels are kept, and redraws the widgets' volume
 * image when a setting changes.
 */
class AlarmData(handler: Handler) : ContentObserver(handler) {
    private var context: Context? = null

    fun observe(context: Context) {
        this.context = context.applicationContext
    }

    override fun onChange(selfChange: Boolean) {
        ClockWidgetProvider1.refresh(context!!, false)
    }
}
