/*
 * Replaces AudioManager's shadow in tests that name it in @Config, and stores calls in a static
 * list that OverlayTest clears before each test.
 */
package com.quanodor

import android.media.AudioManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

/** Records each adjustStreamVolume call as (stream, direction, flags), or fails it when told to. */
@Implements(AudioManager::class)
class RecordingAudioManager : ShadowAudioManager() {

    @Implementation
    override fun adjustStreamVolume(streamType: Int, direction: Int, flags: Int) {
        // Throws before recording, so a failed call never appears in adjustments.
        failure?.let { throw it }
        adjustments.add(listOf(streamType, direction, flags))
        super.adjustStreamVolume(streamType, direction, flags)
    }

    companion object {
        val adjustments = mutableListOf<List<Int>>()
        var failure: RuntimeException? = null
    }
}
