/*
 * Forwards all touch events on the status view to the shared `onOverlayTouch` handler without
 * looking at its result, and always leaves the event unconsumed.
 */
package com.quanodor

import android.view.MotionEvent
import android.view.View

object StatusTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action
        val companion = OnLock_Service.Companion
        companion.onOverlayTouch(
            action,
            event,
            view
        )
        return false
    }
}
