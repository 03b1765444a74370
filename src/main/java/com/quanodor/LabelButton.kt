/*
 * Builds a horizontal icon-and-label button in code and reads its label from the layout's
 * android:text. setIconState later swaps the icon and recolours the text.
 */
package com.quanodor

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * An overlay button: an icon showing one of the states 64-67, and a label taken from android:text.
 */
class LabelButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val icon = ImageView(context)
    val label = TextView(context)

    init {
        // Index 0 of the typed array is the only attribute requested, android.R.attr.text; recycle
        // hands the array back once it has been read.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        label.text = a.getText(0)
        a.recycle()
        label.setTextColor(Color.WHITE)
        isClickable = true
        setBackgroundResource(R.drawable.label_button)
        setPadding(16, 8, 16, 8)
        addView(icon)
        addView(label)
    }

    /** Shows the icon of state 64-67 (none for any other) and colours the label. */
    fun setIconState(state: Int, color: Int) {
        // Example: state 65 maps to ICONS[1]. State 63, which refreshViews passes for step -1, is
        // index -1, so getOrElse yields 0 and the icon is cleared.
        icon.setImageResource(ICONS.getOrElse(state - 64) { 0 })
        label.setTextColor(color)
    }

    companion object {
        private val ICONS = intArrayOf(
            R.drawable.icon_state_64, R.drawable.icon_state_65, R.drawable.icon_state_66, R.drawable.icon_state_67
        )
    }
}
