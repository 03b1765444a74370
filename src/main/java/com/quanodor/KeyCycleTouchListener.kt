/*
 * On each finger release, advances the shared `volumeStep` through 0–3 and reapplies colour
 * filters. It then sets the camera button's icon state for the new step, saves the step under the
 * label's key, and clears `lastLockTime`.
 */
package com.quanodor

import android.view.MotionEvent
import android.view.View

object KeyCycleTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val companion = OnLock_Service.Companion
            // volumeStep moves one on, back to 0 once it passes 3.
            companion.volumeStep += 1
            if (companion.volumeStep > 3) {
                companion.volumeStep = 0
            }
            companion.applyColorFilters(companion.context!!)
            // Steps 0–3 map in order to icon states 64–67. The -1 set by `ResetRunnable` becomes 0
            // here, so the first release after a reset shows 64.
            when (companion.volumeStep) {
                0 -> OnLock_Service.cameraButton!!.setIconState(64, -1)
                1 -> OnLock_Service.cameraButton!!.setIconState(65, -1)
                2 -> OnLock_Service.cameraButton!!.setIconState(66, -1)
                3 -> OnLock_Service.cameraButton!!.setIconState(67, -1)
            }
            com.quanodor.Companion.volumeState.saveValue(
                com.quanodor.Companion.volumeState.keyFor(companion.label),
                companion.volumeStep.toString()
            )
            OnLock_Service.lastLockTime = 0L
        }
        return false
    }
}
