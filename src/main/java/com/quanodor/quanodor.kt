/*
 * Opens, checks the overlay permission, and once it is granted starts OnLock_Service and closes.
 * The companion loads DrawData from the preferences file named PREFS, which VolumeState also uses.
 */
package com.quanodor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

/**
 * The launcher activity: it starts OnLock_Service, asking for the overlay permission first, and
 * has no screen of its own. Its companion holds the widget's draw data.
 */
class quanodor : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the permission is missing, the system settings screen for this package opens, and
        // starting the service is left to onResume.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs on the way back from the permission screen.
        if (Settings.canDrawOverlays(this)) {
            // onResume also runs right after onCreate, so when the permission is already granted
            // the service starts and the activity finishes at once.
            startService(Intent(this, OnLock_Service::class.java))
            finish()
        }
    }

    /**
     * What the widget draws: its colour as ARGB, and the custom background's name, "" for none.
     * Each is kept in the settings once for a locked phone and once for an unlocked one.
     */
    class DrawData(private val prefs: SharedPreferences) {
        var customBackground: String = ""
        var iconPreview: IntArray = IntArray(4)

        fun showLockedState() = show("locked")
        fun showUnlockedState() = show("unlocked")

        private fun show(state: String) {
            // The "" default covers a missing key, so the !! only meets a value that is already
            // non-null.
            customBackground = prefs.getString("${state}_background", "")!!
            val colour = prefs.getInt("${state}_colour", Color.argb(160, 0, 0, 0))
            // Splits the colour into [alpha, red, green, blue]; the default argb(160, 0, 0, 0)
            // gives [160, 0, 0, 0].
            iconPreview = intArrayOf(Color.alpha(colour), Color.red(colour), Color.green(colour), Color.blue(colour))
        }
    }

    companion object {
        const val PREFS = "quanodor"

        var isDrawDataLoaded = false
        lateinit var instance: DrawData

        fun initDrawData(context: Context) {
            instance = DrawData(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
            instance.showUnlockedState()
            // Set last, after instance is assigned and filled, so a true flag means instance can
            // be read.
            isDrawDataLoaded = true
        }
    }
}
