/*
 * Drives the real overlay under Robolectric. Before each test it starts the launcher activity,
 * creates the service that activity started and takes the overlay window from the shadow
 * WindowManager. Tests then dispatch touch events to its parts and check the panel, window
 * position, saved preferences, companion counters and the audio calls that RecordingAudioManager
 * records. Several tests set VolumeState fields directly to pick a mode before tapping.
 */
package com.quanodor

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioManager::class])
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val state get() = com.quanodor.Companion.volumeState
    private lateinit var overlay: View

    @Before
    fun start() {
        // The service's companion outlives a test as it outlives a service: start it anew.
        OnLock_Service.resetCounters()
        // resetCounters does not clear lastLockTime or pushX, so they are zeroed here; the
        // recorder's list and failure are static as well.
        OnLock_Service.lastLockTime = 0L
        OnLock_Service.pushX = 0f
        RecordingAudioManager.adjustments.clear()
        RecordingAudioManager.failure = null
        // With the permission granted, the activity starts the service in onResume, and
        // nextStartedService then picks that service up.
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildActivity(quanodor::class.java).setup()
        Robolectric.buildService(OnLock_Service::class.java, shadowOf(app).nextStartedService).create()
        // The overlay is the last window added, the one added in the service's onCreate.
        overlay = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.last()
    }

    private fun touch(id: Int, action: Int, x: Float = 10f, y: Float = 10f) {
        val now = SystemClock.uptimeMillis()
        overlay.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        // Runs everything posted to the main looper, such as the work resetOverlay queues, so
        // assertions see the redraw.
        ShadowLooper.idleMainLooper()
    }

    private fun tap(id: Int) {
        touch(id, MotionEvent.ACTION_DOWN)
        touch(id, MotionEvent.ACTION_UP)
    }

    private val panelShown get() = overlay.findViewById<View>(R.id.panel).visibility == View.VISIBLE
    private val window get() = overlay.layoutParams as WindowManager.LayoutParams
    private fun saved(key: String) = app.getSharedPreferences(quanodor.PREFS, Context.MODE_PRIVATE).getString(key, null)
    /**
     * The audio call expected whenever the panel is shown: no volume change, with the system
     * volume UI.
     */
    private val showPanel = listOf(OnLock_Service.streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)

    @Test
    fun activityStartsTheServiceWhoseOverlayHasEveryListener() {
        val listeners = mapOf(
            R.id.overlay to OverlayTouchListener, R.id.show_button to LongPressVolumeTouchListener,
            R.id.status to StatusTouchListener, R.id.mode_button to ModeTouchListener,
            R.id.volume_button to VolumeUpTouchListener, R.id.key_button to KeyCycleTouchListener,
            R.id.hide_button to VolumeRepeatTouchListener, R.id.drag_handle to DragTouchListener
        )
        listeners.forEach { (id, listener) -> assertEquals(listener, shadowOf(overlay.findViewById<View>(id)).onTouchListener) }
        assertFalse(panelShown)
    }

    @Test
    fun activityAsksForTheOverlayPermissionFirst() {
        // Drops the service started before this test, so the assertion below checks only this
        // activity.
        shadowOf(app).clearStartedServices()
        ShadowSettings.setCanDrawOverlays(false)
        Robolectric.buildActivity(quanodor::class.java).setup()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun dragPlacesTheOverlayAndSavesThePosition() {
        val width = OnLock_Service.screenWidth
        val height = OnLock_Service.screenHeight
        OnLock_Service.pushX = 0.5f
        val levelA = com.quanodor.Companion.levelA
        // Pushed from the centre: x = 3/4 of the width goes to 3/4 + 1/8.
        touch(R.id.drag_handle, MotionEvent.ACTION_MOVE, width * 0.75f, height * 0.25f)
        // On the 0-200 scale, 3/4 of the width is 150, and half of its 50 from the centre adds 25,
        // giving 175. The y value is 1/4, so 50, because pushY is 0.
        assertEquals(175, state.handX)
        assertEquals(50, state.handY)
        assertEquals(levelA + 1, com.quanodor.Companion.levelA)
        touch(R.id.drag_handle, MotionEvent.ACTION_UP)
        // The release places the window at the saved position in pixels and brings levelCountA up
        // to levelA.
        assertEquals(175 * width / 200, window.x)
        assertEquals(50 * height / 200, window.y)
        assertEquals("175", saved("handX"))
        assertEquals(com.quanodor.Companion.levelA, com.quanodor.Companion.levelCountA)
    }

    @Test
    fun dragMovesTheCurrentModesElementUnlessLocked() {
        val width = OnLock_Service.screenWidth.toFloat()
        state.dialMode = true
        // Points beyond the screen are expected to clamp to the 0-200 range: twice the width gives
        // 200, and a negative y gives 0.
        touch(R.id.drag_handle, MotionEvent.ACTION_MOVE, width * 2, -5f)
        assertEquals(200, state.dialX)
        assertEquals(0, state.dialY)
        state.dialLocked = true
        touch(R.id.drag_handle, MotionEvent.ACTION_MOVE, 0f, 0f)
        assertEquals(200, state.dialX)

        state.dragActive = true
        val ringValue = com.quanodor.Companion.ringValue
        // The dial lock still blocks a pointer drag; once it is unlocked, the drag moves pointerX,
        // where half the width is 100, and bumps ringValue.
        touch(R.id.drag_handle, MotionEvent.ACTION_MOVE, width / 2, 0f)
        assertEquals(200, state.dialX)
        state.dialLocked = false
        touch(R.id.drag_handle, MotionEvent.ACTION_MOVE, width / 2, 0f)
        assertEquals(100, state.pointerX)
        assertEquals(ringValue + 1, com.quanodor.Companion.ringValue)
        touch(R.id.drag_handle, MotionEvent.ACTION_CANCEL)
        // A cancel also ends the drag: the window goes to pointer 100, which is 100 * width / 200,
        // half the width.
        assertEquals((width / 2).toInt(), window.x)
        assertEquals(com.quanodor.Companion.ringValue, com.quanodor.Companion.pointerCountX)
    }

    @Test
    fun keyButtonCyclesTheStepWithItsIconAndSavesIt() {
        val key = overlay.findViewById<LabelButton>(R.id.key_button)
        val icon = key.getChildAt(0) as ImageView
        // Set to a non-zero time so the test can see the key taps clear it.
        OnLock_Service.lastLockTime = 1L
        // With no saved value the step starts at -1, so taps run 0, 1, 2, 3 and wrap to 0, each
        // with its icon and saved under the label's key.
        for ((step, resId) in listOf(0 to R.drawable.icon_state_64, 1 to R.drawable.icon_state_65, 2 to R.drawable.icon_state_66, 3 to R.drawable.icon_state_67, 0 to R.drawable.icon_state_64)) {
            tap(R.id.key_button)
            assertEquals(step, OnLock_Service.volumeStep)
            assertEquals(resId, shadowOf(icon.drawable).createdFromResId)
            assertEquals(step.toString(), saved(state.keyFor(OnLock_Service.label)))
        }
        assertNotNull(overlay.findViewById<View>(R.id.panel).background.colorFilter)
        assertEquals(0L, OnLock_Service.lastLockTime)
    }

    @Test
    fun quickPressOnShowShowsThePanelAndALongOneDoesNot() {
        touch(R.id.show_button, MotionEvent.ACTION_DOWN)
        // Moves the recorded press time 600 ms back, as if the finger had been held that long. The
        // long press then makes one adjust call with FLAG_REMOVE_SOUND_AND_VIBRATE and leaves the
        // panel hidden.
        OnLock_Service.lastVolumeChangeTime -= 600 // the finger stays down for 600 ms
        touch(R.id.show_button, MotionEvent.ACTION_UP)
        assertFalse(panelShown)
        assertEquals(listOf(listOf(OnLock_Service.streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)), RecordingAudioManager.adjustments)

        state.silentEnabled = true
        OnLock_Service.lastLockTime = 0L
        // With silentEnabled set, a quick tap shows the panel and makes the showPanel call.
        tap(R.id.show_button)
        assertTrue(panelShown)
        assertTrue(OnLock_Service.isShowing)
        assertEquals(showPanel, RecordingAudioManager.adjustments.last())
    }

    @Test
    fun quickPressOnHideHidesThePanel() {
        tap(R.id.show_button)
        tap(R.id.hide_button)
        assertFalse(panelShown)
        assertFalse(OnLock_Service.isShowing)
    }

    @Test
    fun failingAudioCallWithoutDndAccessToastsAndOpensTheSetting() {
        // Every adjustStreamVolume call now throws, so each press below is expected to show a
        // toast and open the Do Not Disturb access setting.
        RecordingAudioManager.failure = SecurityException("Not allowed to change Do Not Disturb state")
        touch(R.id.show_button, MotionEvent.ACTION_DOWN)
        val first = ShadowToast.getLatestToast()
        // Clears the recorded press times, so the hide press counts as a new press.
        OnLock_Service.resetCounters()
        touch(R.id.hide_button, MotionEvent.ACTION_DOWN)
        repeat(2) { assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action) }
        assertEquals(app.getString(R.string.dnd_access), ShadowToast.getTextOfLatestToast())
        assertEquals(2, ShadowToast.shownToastCount())
        // The second toast is expected to cancel the first, so only one shows at a time.
        assertTrue(shadowOf(first).isCancelled)

        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        OnLock_Service.resetCounters()
        touch(R.id.show_button, MotionEvent.ACTION_DOWN)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun movesOfAnyPartMoveTheWindowAndAreNotTaps() {
        val startX = window.x
        for (id in listOf(R.id.mode_button, R.id.status, R.id.volume_button)) {
            touch(id, MotionEvent.ACTION_DOWN, 10f, 10f)
            touch(id, MotionEvent.ACTION_MOVE, 60f, 10f)
            touch(id, MotionEvent.ACTION_UP, 60f, 10f)
        }
        // Each part moves 60 - 10 = 50 px, so the three moves add 150, and since none counts as a
        // tap, no audio call is made.
        assertEquals(startX + 150, window.x)
        assertTrue(RecordingAudioManager.adjustments.isEmpty())
    }

    @Test
    fun volumeButtonInDialModeShowsPanelOrActivatesTheLabel() {
        state.dialMode = true
        state.streamDirect = true
        // In dial mode with streamDirect, a tap only makes the showPanel audio call.
        tap(R.id.volume_button)
        assertEquals(listOf(showPanel), RecordingAudioManager.adjustments)

        state.streamDirect = false
        state.autoRestore = true
        // The key tap saves a step for the label, so the volume tap with autoRestore activates the
        // label: labelText, full opacity and ringerFlag.
        tap(R.id.key_button)
        tap(R.id.volume_button)
        val button = overlay.findViewById<LabelButton>(R.id.volume_button)
        assertEquals(OnLock_Service.labelText, button.label.text.toString())
        assertTrue(state.active)
        assertEquals(1f, button.alpha)
        assertTrue(com.quanodor.Companion.ringerFlag)
    }

    @Test
    fun volumeButtonInModeOneShowsPanelAndResetsTheOverlay() {
        tap(R.id.show_button)
        tap(R.id.key_button)
        state.mode = 1
        // In mode 1 the volume tap makes the showPanel call and then resets the overlay: panel
        // hidden, step back to -1, no icon and no refresh pending.
        tap(R.id.volume_button)
        assertEquals(showPanel, RecordingAudioManager.adjustments.last())
        assertFalse(panelShown)
        assertEquals(-1, OnLock_Service.volumeStep)
        assertFalse(OnLock_Service.pendingRefresh)
        assertNull((overlay.findViewById<LabelButton>(R.id.key_button).getChildAt(0) as ImageView).drawable)
    }

    @Test
    fun volumeButtonInHoldModeTogglesTheOverlay() {
        state.holdMode = true
        tap(R.id.show_button)
        OnLock_Service.startTime = 0L
        // In hold mode, the first tap hides the panel, activates the button and stamps startTime.
        // The second tap shows the panel, deactivates the button and leaves startTime at 0.
        tap(R.id.volume_button)
        assertFalse(panelShown)
        assertTrue(state.active)
        assertTrue(OnLock_Service.startTime > 0L)
        OnLock_Service.startTime = 0L
        tap(R.id.volume_button)
        assertTrue(panelShown)
        assertFalse(state.active)
        assertEquals(0L, OnLock_Service.startTime)
    }
}
