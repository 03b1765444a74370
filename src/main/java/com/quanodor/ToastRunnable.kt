/*
 * Shows a short toast with the given text. Any toast still held in `OnLock_Service.toast` is
 * cancelled first, so a new message replaces the previous one instead of queuing behind it.
 */
package com.quanodor

import android.content.Context
import android.widget.Toast

internal class ToastRunnable(private val context: Context, private val text: String) :
    Runnable {
    override fun run() {
        if (OnLock_Service.toast != null) {
            OnLock_Service.toast!!.cancel()
        }
        OnLock_Service.toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
        OnLock_Service.toast!!.show()
    }
}
