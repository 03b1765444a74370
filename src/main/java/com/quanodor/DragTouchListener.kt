/*
 * Turns a drag on the view into positions on a 0–200 grid that are kept in the shared
 * `com.quanodor.Companion.volumeState`. Each move takes the raw screen point and pushes it away
 * from the screen centre by `pushX` and `pushY`. The point is then clamped to the screen and
 * scaled. One pair of fields receives the result, chosen by `dragActive`, then `dialMode`, then
 * `sliderMode` with `isShowing`, and otherwise the hand fields. A release or cancel calls
 * `OnLock_Service.disable`.
 */
package com.quanodor

import android.view.MotionEvent
import android.view.View

object DragTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action
        // ACTION_UP and ACTION_CANCEL fall through to disable, ACTION_MOVE tracks the point,
        // anything else is ignored.
        if (action != MotionEvent.ACTION_UP) {
            if (action != MotionEvent.ACTION_MOVE) {
                if (action != MotionEvent.ACTION_CANCEL) {
                    return false
                }
            } else if ((if (com.quanodor.Companion.volumeState.dialMode) com.quanodor.Companion.volumeState.dialLocked else com.quanodor.Companion.volumeState.sliderLocked)
            ) {
                // A move is dropped without touching any state while the current mode's lock flag
                // is set. That flag is `dialLocked` in dial mode and `sliderLocked` otherwise.
                return false
            } else {
                val x = event.rawX
                val y = event.rawY
                val companion = OnLock_Service.Companion

                // With screenWidth 1000 and pushX 0.2, x = 700 becomes 700 + 500 × 0.2 × 200
                // / 500 = 740; x = 500, the centre, stays put.
                val halfWidth = companion.screenWidth / 2

                // Push the point away from the centre
                var pointX = x + halfWidth * companion.pushX * (x - halfWidth) / halfWidth
                // The vertical axis uses the same push as x, centred on half of `screenHeight` and
                // scaled by `pushY`.
                var pointY = y + (companion.screenHeight / 2) * companion.pushY * (y - companion.screenHeight / 2) / (companion.screenHeight / 2)

                // Clamp boundaries
                if (pointX > companion.screenWidth.toFloat()) {
                    pointX = companion.screenWidth.toFloat()
                } else if (pointX < 0.0f) {
                    pointX = 0.0f
                }

                if (pointY > companion.screenHeight.toFloat()) {
                    pointY = companion.screenHeight.toFloat()
                } else if (pointY < 0.0f) {
                    pointY = 0.0f
                }

                // Because the point is clamped to the screen, each scaled value lands in 0–200.
                // For example, 740 on a 1000-wide screen gives 740 / 1000 × 200 = 148, and `toInt`
                // truncates any fraction.
                if (com.quanodor.Companion.volumeState.dragActive) {
                    com.quanodor.Companion.volumeState.pointerX = (pointX / companion.screenWidth * 200.0f).toInt()
                    com.quanodor.Companion.volumeState.pointerY = (pointY / companion.screenHeight * 200.0f).toInt()
                    // The drag branch sets `ringValue` and `selectedRow` to one more than
                    // `pointerCountX` and `pointerCountY`. It then returns early, so neither the
                    // other coordinate pairs nor the level values change.
                    com.quanodor.Companion.ringValue = com.quanodor.Companion.pointerCountX + 1
                    com.quanodor.Companion.selectedRow = com.quanodor.Companion.pointerCountY + 1
                    return false
                }

                // Only one pair is written per move: dial first, then slider (only while
                // `isShowing`), and otherwise the hand pair.
                if (com.quanodor.Companion.volumeState.dialMode) {
                    com.quanodor.Companion.volumeState.dialX = (pointX / companion.screenWidth * 200.0f).toInt()
                    com.quanodor.Companion.volumeState.dialY = (pointY / companion.screenHeight * 200.0f).toInt()
                } else if (com.quanodor.Companion.volumeState.sliderMode && companion.isShowing) {
                    com.quanodor.Companion.volumeState.sliderX = (pointX / companion.screenWidth * 200.0f).toInt()
                    com.quanodor.Companion.volumeState.sliderY = (pointY / companion.screenHeight * 200.0f).toInt()
                } else {
                    com.quanodor.Companion.volumeState.handX = (pointX / companion.screenWidth * 200.0f).toInt()
                    com.quanodor.Companion.volumeState.handY = (pointY / companion.screenHeight * 200.0f).toInt()
                }

                // After any non-drag move, `levelA` and `levelB` become one more than
                // `levelCountA` and `levelCountB`.
                com.quanodor.Companion.levelA = com.quanodor.Companion.levelCountA + 1
                com.quanodor.Companion.levelB = com.quanodor.Companion.levelCountB + 1
                return false
            }
        }

        // Released or cancelled
        OnLock_Service.disable(view.context)
        // Returning false leaves the event unconsumed, so the view's own `onTouchEvent` still
        // runs.
        return false
    }
}
