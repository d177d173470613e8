package fr.talnevan.koboo.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/** The bottom sheet of the rent screen, set on its container in fragment_rent. */
class RentSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): RentSheetBehavior<V> =
            (view.layoutParams as CoordinatorLayout.LayoutParams).behavior as RentSheetBehavior<V>
    }
}
