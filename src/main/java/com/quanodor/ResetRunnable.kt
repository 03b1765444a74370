/*
 * When run, sets `volumeStep` to -1 and raises `pendingRefresh`.
 */
package com.quanodor

object ResetRunnable : Runnable {
    override fun run() {
        val companion = OnLock_Service.Companion
        companion.volumeStep = -1
        companion.pendingRefresh = true
    }
}
