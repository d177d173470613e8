// Stand-in for loading-button-android's CircularProgressButton (not served here): a button that
// shows "…" while its animation runs, and gets its text back when reverted.
package br.com.simplepass.loadingbutton.customViews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class CircularProgressButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {

    private var textBeforeAnimation: CharSequence? = null

    fun startAnimation() {
        if (textBeforeAnimation == null) {
            textBeforeAnimation = text
            text = "…"
        }
    }

    fun revertAnimation() {
        textBeforeAnimation?.let { text = it }
        textBeforeAnimation = null
    }
}
