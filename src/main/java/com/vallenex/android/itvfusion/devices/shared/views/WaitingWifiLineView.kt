/*
 * Builds a padded, colored info line whose text view shows a glyph drawable on its left; all setup
 * runs once in init, which first inflates the layout and stores the text view so the later
 * drawable step can use it.
 */
package com.vallenex.android.itvfusion.devices.shared.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.vallenex.android.itvfusion.R
import com.vallenex.android.widget.TextDrawable

class WaitingWifiLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val infoText: TextView

    init {
        // Inflating with this as root attaches the layout here, so info_text is found inside this
        // view.
        inflate(context, R.layout.view_waiting_wifi_line, this).run {
            this.findViewById<TextView>(R.id.info_text).let { infoText = it }
        }

        // Converts 4dp to pixels for the screen density; toInt truncates any fraction.
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics).toInt().let {
            setPadding(it, it, it, it)
        }

        setBackgroundColor(ContextCompat.getColor(context, R.color.download_waiting_wifi_line_bg))

        TextDrawable(context, "\uE900", R.color.common_background, R.color.common_background).apply {
            val iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19f, context.resources.displayMetrics).toInt()
            // setCompoundDrawables draws with the bounds already set, so without this 19dp square
            // the icon would have no size.
            setBounds(0, 0, iconSize, iconSize)
        }.run {
            infoText.setCompoundDrawables(this, null, null, null)
        }
    }
}
