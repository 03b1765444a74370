/*
 * Keeps counters and the shared VolumeState in one singleton, so the service companion and every
 * touch listener read and write the same values without passing references.
 */
package com.quanodor

/**
 * The overlay's shared state. A move bumps levelA/levelB (or ringValue/selectedRow while the
 * pointer is dragged) one past its count; OnLock_Service.disable marks the move applied by
 * bringing the counts up to it.
 */
object Companion {
    /**
     * Assigned in OnLock_Service.onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var volumeState: VolumeState

    var ringValue = 0
    var selectedRow = 0
    var pointerCountX = 0
    var pointerCountY = 0
    var levelA = 0
    var levelB = 0
    var levelCountA = 0
    var levelCountB = 0

    /** Raised when the volume button restores the step saved for the current label. */
    var ringerFlag = false
}
