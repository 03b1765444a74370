/*
 * Loads every setting once, at construction, from the app's shared preferences, where values are
 * strings parsed by number and flag. After that the fields are plain in-memory state until
 * saveValue or savePositions writes them back.
 */
package com.quanodor

import android.content.Context
import android.media.AudioManager

/**
 * The overlay's settings and state: its modes, locks and flags, and the position of each of its
 * elements on a 0-200 scale of the screen. Settings are kept as strings, as saveValue writes them.
 */
class VolumeState(context: Context) {
    private val prefs = context.getSharedPreferences(quanodor.PREFS, Context.MODE_PRIVATE)

    /**
     * Read once when the object is built; later ringer changes do not update it.
     */
    val ringerMode = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode

    var mode = number("mode", 0)
    var dialMode = flag("dialMode")
    var sliderMode = flag("sliderMode")
    var holdMode = flag("holdMode")
    var dragActive = flag("dragActive")
    var dialLocked = flag("dialLocked")
    var sliderLocked = flag("sliderLocked")
    var silentEnabled = flag("silentEnabled")
    var streamDirect = flag("streamDirect")
    var autoRestore = flag("autoRestore")

    var pointerX = number("pointerX", 100)
    var pointerY = number("pointerY", 100)
    var dialX = number("dialX", 100)
    var dialY = number("dialY", 100)
    var sliderX = number("sliderX", 100)
    var sliderY = number("sliderY", 100)
    var handX = number("handX", 100)
    var handY = number("handY", 100)

    /**
     * These three are never loaded or saved; they start false with each VolumeState.
     */
    var active = false
    var pending = false
    var toggled = false

    /**
     * A missing key or a non-numeric value such as "abc" gives the default.
     */
    fun number(key: String, default: Int) = prefs.getString(key, null)?.toIntOrNull() ?: default

    /**
     * Only "true", in any letter case, is true; a missing key is false.
     */
    private fun flag(key: String) = prefs.getString(key, null).toBoolean()

    fun saveValue(key: String, value: String) {
        // apply returns at once and writes to disk in the background.
        prefs.edit().putString(key, value).apply()
    }

    fun savePositions() {
        mapOf(
            "pointerX" to pointerX, "pointerY" to pointerY, "dialX" to dialX, "dialY" to dialY,
            "sliderX" to sliderX, "sliderY" to sliderY, "handX" to handX, "handY" to handY
        ).forEach { (key, value) -> saveValue(key, value.toString()) }
    }

    /** The key under which the key step is saved for a label. */
    fun keyFor(label: String) = "step_$label"

    /** Whether a key step is saved for this label. */
    fun matchesLabel(label: String) = prefs.contains(keyFor(label))
}
