/*
 * Runs the app as the system would, using only what the manifest declares: the launcher activity,
 * the service that activity starts, and the app-widget receiver. It prints each view tree with
 * ids, text, touch listeners, backgrounds and hidden views, then draws the overlay and the widget
 * into PNG files. Native graphics mode lets view.draw produce real pixels.
 */
package com.quanodor

import android.app.Activity
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

/**
 * The app's start (README: the start command). It does the system's part only: it opens the
 * launcher activity that the manifest names, starts the service the activity asks for, places a
 * widget through the widget host, then prints what each shows and writes target/overlay.png and
 * target/widget.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Suppress("UNCHECKED_CAST")
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        ShadowSettings.setCanDrawOverlays(true) // the user has let the app draw over other apps

        // This is the manifest's launcher activity; its class is loaded by name, so this code does
        // not refer to it directly.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get()
        println("Activity ${activity.javaClass.name} opened; finishing: ${activity.isFinishing}")

        // The service the activity started in onResume; create and then startCommand(0, 1) run it
        // with no flags and start id 1.
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started)
            .create().startCommand(0, 1)
        val overlay = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.last()
        println("Service ${started.component!!.className} shows its overlay window:")
        print(overlay, "  ")
        // Taps Show and prints the tree again, so the two listings differ by what the tap changed.
        tap(overlay.findViewById(R.id.show_button))
        println("After a tap on Show:")
        print(overlay, "  ")
        save(overlay, overlay.width, overlay.height, "overlay.png")

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // single() fails unless exactly one receiver in this package handles
        // ACTION_APPWIDGET_UPDATE.
        val receiver = app.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), 0
        ).single().activityInfo
        val id = widgets.createWidget(Class.forName(receiver.name) as Class<AppWidgetProvider>, R.layout.hellowidget_layout1)
        // Runs anything posted to the main looper while the widget was created, before its views
        // are read.
        ShadowLooper.idleMainLooper()
        val widget = widgets.getViewFor(id)
        println("Widget ${receiver.name} #$id shows:")
        print(widget, "  ")
        save(widget, 300, 300, "widget.png")
    }

    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // The UP event is stamped 50 ms after DOWN, making it a quick press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        ShadowLooper.idleMainLooper()
    }

    private fun print(view: View, indent: String) {
        val id = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val listener = shadowOf(view).onTouchListener?.let { " listener=${it.javaClass.simpleName}" } ?: ""
        val background = when (val b = view.background) {
            null -> ""
            is ColorDrawable -> " background=#%08X".format(b.color)
            else -> shadowOf(b).createdFromResId.let { if (it == 0) " background=${b.javaClass.simpleName}" else " background=${view.resources.getResourceEntryName(it)}" }
        }
        val shown = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        println("$indent${view.javaClass.simpleName} $id$text$listener$background$shown")
        // Recurses into the children with two more spaces of indent.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }

    private fun save(view: View, width: Int, height: Int, name: String) {
        // Measures with exact specs and lays out at the origin before drawing, so the view has the
        // requested size when it is drawn into the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target directory must already exist, since outputStream does not create it; the
        // quality of 100 has no effect on lossless PNG.
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/$name")
    }
}
