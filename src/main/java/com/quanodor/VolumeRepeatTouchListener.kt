/*
 * Handles a press on the view in the same way as the long-press listener, but keyed on
 * `lastMenuTime`. The first down stamps it; if `lastLockTime` is still zero, it also makes a
 * level-neutral volume call and then stamps `lastLockTime`. A release within 500 ms hides the
 * overlay. Counters are reset on every release.
 */
package com.quanodor

import android.content.Context
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View

object VolumeRepeatTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                // For example, a down at 2000 and an up at 2300 is under 500 ms, so
                // `setOverlayVisible(false)` runs; an up at 2600 skips it.
                if (System.currentTimeMillis() - OnLock_Service.lastMenuTime < 500) {
                    OnLock_Service.setOverlayVisible(view.context, false)
                }
                OnLock_Service.resetCounters()
            }
        } else {
            try {
                // Only the first down after `lastMenuTime` is zero records the press; later downs
                // change nothing.
                if (OnLock_Service.lastMenuTime == 0L) {
                    OnLock_Service.lastMenuTime = System.currentTimeMillis()
                    if (OnLock_Service.lastLockTime == 0L) {
                        val audioManager = view.context
                            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val streamType = OnLock_Service.streamType
                        if (com.quanodor.Companion.volumeState.silentEnabled) {
                            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
                        } else {
                            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                        }
                    }
                    OnLock_Service.lastLockTime = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                // Exceptions from the audio call are caught and routed to `checkDndAccess`, so the
                // listener never throws.
                OnLock_Service.checkDndAccess(view.context)
            }
        }
        return false
    }
}
