/*
 * Runs a service that adds one overlay window to the WindowManager and keeps the window's layout,
 * state and view references in its companion, where the touch listeners reach them. onCreate wires
 * each part's listener, adds the window, then calls refreshViews, which sets the button text, icon
 * and tint and places the window. Positions are kept on a 0-200 scale in VolumeState and turned
 * into pixels only in placeOverlay, while onOverlayTouch moves the window by raw pixels. disable
 * ends a drag by placing the window, saving positions and syncing the counters. resetOverlay
 * clears the flags and queues the redraw on the main looper.
 */
package com.quanodor

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Toast
import kotlin.math.abs

/**
 * Shows the overlay window: a show button, and a panel with the volume, key, hide and drag
 * controls. Its state lives in the companion, where the touch listeners reach it.
 */
class OnLock_Service : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // context and the screen size are set first because refreshViews and placeOverlay, reached
        // at the end of onCreate, read them.
        context = this
        screenWidth = resources.displayMetrics.widthPixels
        screenHeight = resources.displayMetrics.heightPixels
        val state = VolumeState(this)
        com.quanodor.Companion.volumeState = state
        // Reads the step saved for the current label, for example under "step_ring" for the
        // default label; a missing or non-numeric value gives -1.
        volumeStep = state.number(state.keyFor(label), -1)

        val view = LayoutInflater.from(this).inflate(R.layout.overlay, null)
        view.setOnTouchListener(OverlayTouchListener)
        view.findViewById<View>(R.id.show_button).setOnTouchListener(LongPressVolumeTouchListener)
        view.findViewById<View>(R.id.status).setOnTouchListener(StatusTouchListener)
        view.findViewById<View>(R.id.mode_button).setOnTouchListener(ModeTouchListener)
        view.findViewById<View>(R.id.hide_button).setOnTouchListener(VolumeRepeatTouchListener)
        view.findViewById<View>(R.id.drag_handle).setOnTouchListener(DragTouchListener)
        recentButton = view.findViewById<LabelButton>(R.id.volume_button).apply { setOnTouchListener(VolumeUpTouchListener) }
        cameraButton = view.findViewById<LabelButton>(R.id.key_button).apply { setOnTouchListener(KeyCycleTouchListener) }
        panel = view.findViewById(R.id.panel)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // The window must be added before refreshViews, whose placeOverlay calls updateViewLayout
        // on it; overlay is assigned right after, so that call finds the view.
        windowManager!!.addView(view, windowParams)
        overlay = view
        refreshViews()
    }

    override fun onDestroy() {
        // Clearing overlay afterwards makes setScreenOn skip redraws while no service window
        // exists.
        windowManager!!.removeView(overlay)
        overlay = null
        super.onDestroy()
    }

    companion object {
        var context: Context? = null
        var streamType = AudioManager.STREAM_RING

        /** The screen's width and height in pixels. */
        var screenWidth = 0
        var screenHeight = 0

        /** How far DragTouchListener pushes a point away from the centre, across and down. */
        var pushX = 0f
        var pushY = 0f

        var isShowing = false

        /** The key step, 0-3, or -1 before the first. */
        var volumeStep = -1

        /** The name the key step is saved under, and the volume button's word while active. */
        var label = "ring"
        var labelText = "Ring"

        var cameraButton: LabelButton? = null
        var recentButton: LabelButton? = null
        var toast: Toast? = null

        var lastLockTime = 0L
        var lastVolumeChangeTime = 0L
        var lastMenuTime = 0L
        var startTime = 0L
        var pendingRefresh = false

        private var windowManager: WindowManager? = null
        private var overlay: View? = null
        private var panel: View? = null
        /**
         * placeOverlay and onOverlayTouch share this one LayoutParams instance, so each sees the
         * other's last position. With TOP|START gravity, x and y are pixel offsets from the
         * top-left corner, and FLAG_NOT_FOCUSABLE leaves key input to the window underneath.
         */
        private val windowParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }

        /** Where the finger went down, relative to the window, and whether it has moved it. */
        private var downX = 0f
        private var downY = 0f
        private var moved = false

        /**
         * Creates a new main-looper Handler on each call; runnables run after the current event is
         * handled, in the order they were posted.
         */
        private fun post(runnable: Runnable) = Handler(Looper.getMainLooper()).post(runnable)

        /** A running service redraws its overlay when the screen comes on. */
        fun setScreenOn(on: Boolean) {
            if (on && overlay != null) refreshViews()
        }

        /** Ends a drag: the overlay goes to the position set for the current mode, which is saved. */
        fun disable(context: Context) {
            // The counts are brought up only after the window has been placed and the positions
            // saved, so a synced count means the move is both shown and stored.
            placeOverlay()
            com.quanodor.Companion.volumeState.savePositions()
            com.quanodor.Companion.levelCountA = com.quanodor.Companion.levelA
            com.quanodor.Companion.levelCountB = com.quanodor.Companion.levelB
            com.quanodor.Companion.pointerCountX = com.quanodor.Companion.ringValue
            com.quanodor.Companion.pointerCountY = com.quanodor.Companion.selectedRow
        }

        private fun placeOverlay() {
            val state = com.quanodor.Companion.volumeState
            // A pointer drag takes priority over dial mode, and dial mode over slider mode. Slider
            // mode counts only while the panel is showing; otherwise the hand position is used.
            val (x, y) = when {
                state.dragActive -> state.pointerX to state.pointerY
                state.dialMode -> state.dialX to state.dialY
                state.sliderMode && isShowing -> state.sliderX to state.sliderY
                else -> state.handX to state.handY
            }
            // Scales 0-200 to pixels, multiplying before the integer division: x 175 on a 1080 px
            // screen is 175 * 1080 / 200 = 945.
            windowParams.x = x * screenWidth / 200
            windowParams.y = y * screenHeight / 200
            windowManager!!.updateViewLayout(overlay, windowParams)
        }

        /** Tints the panel for the current key step; no tint outside 0-3. */
        fun applyColorFilters(context: Context) {
            // getOrNull maps step -1, or any step past the array, to null, which clears the
            // filter. SRC_ATOP lays the tint only over pixels the background already draws.
            val tint = context.resources.getIntArray(R.array.step_tints).getOrNull(volumeStep)
            panel!!.background.colorFilter = tint?.let { PorterDuffColorFilter(it, PorterDuff.Mode.SRC_ATOP) }
        }

        fun setOverlayVisible(context: Context, visible: Boolean) {
            updateOverlayVisibility(visible, false)
        }

        /** Shows or hides the panel; with toggle, volumeState.toggled flips for the next tap. */
        fun updateOverlayVisibility(visible: Boolean, toggle: Boolean) {
            panel!!.visibility = if (visible) View.VISIBLE else View.GONE
            isShowing = visible
            if (toggle) {
                com.quanodor.Companion.volumeState.toggled = !com.quanodor.Companion.volumeState.toggled
            }
        }

        /** Back to the first state: panel hidden, volume button inactive, key step started over. */
        fun resetOverlay() {
            com.quanodor.Companion.volumeState.active = false
            com.quanodor.Companion.volumeState.toggled = false
            updateOverlayVisibility(false, false)
            // ResetRunnable is queued before the redraw, so the posted refreshViews draws whatever
            // state ResetRunnable leaves.
            post(ResetRunnable)
            post { refreshViews() }
        }

        fun refreshViews() {
            val active = com.quanodor.Companion.volumeState.active
            // While inactive, the button shows the volume string at 75% opacity; while active, it
            // shows labelText fully opaque.
            recentButton!!.label.text = if (active) labelText else context!!.getString(R.string.volume)
            recentButton!!.alpha = if (active) 1f else 0.75f
            // Step -1 gives state 63 and so no icon; steps 0-3 give states 64-67. As an ARGB int,
            // -1 is opaque white.
            cameraButton!!.setIconState(64 + volumeStep, -1)
            applyColorFilters(context!!)
            placeOverlay()
            pendingRefresh = false
        }

        /** Lets the next press on the show and hide buttons be recorded. */
        fun resetCounters() {
            lastVolumeChangeTime = 0L
            lastMenuTime = 0L
        }

        /** Without Do Not Disturb access the volume can't change: say so and open that setting. */
        fun checkDndAccess(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!notificationManager.isNotificationPolicyAccessGranted) {
                post(ToastRunnable(context, context.getString(R.string.dnd_access)))
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is
                // not an activity, such as this service.
                context.startActivity(
                    Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }

        /** Moves the window with the finger; true for the release that ends a move. */
        fun onOverlayTouch(action: Int, event: MotionEvent, view: View): Boolean {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // Stores the finger's offset inside the window, so the window's corner keeps
                    // that offset while it follows the finger.
                    downX = event.rawX - windowParams.x
                    downY = event.rawY - windowParams.y
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val x = (event.rawX - downX).toInt()
                    val y = (event.rawY - downY).toInt()
                    val slop = ViewConfiguration.get(view.context).scaledTouchSlop
                    // Example: with window.x at 100, a finger down at rawX 130 gives downX 30. A
                    // move to rawX 200 gives x 170, which is 70 px away and beats the slop, so the
                    // move starts. After that, every move follows the finger without the slop
                    // check.
                    if (moved || abs(x - windowParams.x) > slop || abs(y - windowParams.y) > slop) {
                        moved = true
                        windowParams.x = x
                        windowParams.y = y
                        windowManager!!.updateViewLayout(overlay, windowParams)
                    }
                }
                // A release after a move returns true, so the caller can treat the gesture as a
                // drag and not a tap; a cancel returns false.
                MotionEvent.ACTION_UP -> return moved
            }
            return false
        }
    }
}
