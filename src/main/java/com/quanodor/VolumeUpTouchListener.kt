/*
 * Sends every touch to `onOverlayTouch` first and acts only on an `ACTION_UP` that this call does
 * not claim. On such a release, the branch depends on `volumeState`. Dial mode either shows the
 * volume panel directly, or updates the pending, label, active and ringer state. Plain mode shows
 * the panel and may reset the overlay. Hold mode toggles overlay visibility and stamps
 * `startTime`. The event is never consumed.
 */
package com.quanodor

import android.content.Context
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View

object VolumeUpTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action
        val companion = OnLock_Service.Companion
        // Only an ACTION_UP that onOverlayTouch does not claim is acted on; every other event
        // just passes through.
        if (!companion.onOverlayTouch(
                action,
                event,
                view
            ) && action == MotionEvent.ACTION_UP
        ) {
            if (com.quanodor.Companion.volumeState.dialMode) {
                if (com.quanodor.Companion.volumeState.streamDirect) {
                    val audioManager = view.context
                        .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // `ADJUST_SAME` with `FLAG_SHOW_UI` leaves the level as it is and only brings
                    // up the system volume panel for `streamType`.
                    audioManager.adjustStreamVolume(companion.streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
                } else {
                    // In indirect dial mode, the panel appears only when the stored ringer mode is
                    // normal and `silentEnabled` is set. The state updates below run either way.
                    if (com.quanodor.Companion.volumeState.ringerMode == AudioManager.RINGER_MODE_NORMAL
                        && com.quanodor.Companion.volumeState.silentEnabled
                    ) {
                        val audioManager = view.context
                            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        audioManager.adjustStreamVolume(companion.streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
                    }
                    com.quanodor.Companion.volumeState.pending = false
                    OnLock_Service.recentButton!!.label.setText(OnLock_Service.labelText)
                    com.quanodor.Companion.volumeState.active = true
                    companion.refreshViews()
                    // `ringerFlag` is raised only when `autoRestore` is on and the current label
                    // matches; otherwise it keeps its previous value.
                    if (com.quanodor.Companion.volumeState.autoRestore
                        && com.quanodor.Companion.volumeState.matchesLabel(companion.label)
                    ) {
                        com.quanodor.Companion.ringerFlag = true
                    }
                }
            } else if (!com.quanodor.Companion.volumeState.holdMode) {
                val audioManager = view.context
                    .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.adjustStreamVolume(companion.streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
                // Mode 1 also resets the overlay after the panel is shown.
                if (com.quanodor.Companion.volumeState.mode == 1) {
                    companion.resetOverlay()
                }
            } else {
                // In hold mode, being toggled with mode 1 resets the overlay. Any other
                // combination sets `active` to the opposite of `toggled` and asks for the matching
                // overlay visibility.
                if (com.quanodor.Companion.volumeState.toggled && com.quanodor.Companion.volumeState.mode == 1) {
                    companion.resetOverlay()
                } else {
                    com.quanodor.Companion.volumeState.active = !com.quanodor.Companion.volumeState.toggled
                    companion.updateOverlayVisibility(com.quanodor.Companion.volumeState.toggled, true)
                    // `toggled` is read again after `updateOverlayVisibility`. If it is false, the
                    // method returns before `startTime` is stamped.
                    if (!com.quanodor.Companion.volumeState.toggled) {
                        return false
                    }
                }
                // Reached after a reset, or when `toggled` is still true, so only those cases
                // record the time.
                companion.startTime = System.currentTimeMillis()
            }
        }
        // No path consumes the event; the view's own handling still runs.
        return false
    }
}
