// Stand-in for the fr.openium kotlintools extensions (not served here): only the members the app calls.
package fr.openium.kotlintools.ext

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar

val Fragment.applicationContext: Context get() = requireContext().applicationContext

fun Context.getColorCompat(@ColorRes color: Int): Int = ContextCompat.getColor(this, color)

fun View.gone() { visibility = View.GONE }
fun View.show() { visibility = View.VISIBLE }
fun View.hide() { visibility = View.INVISIBLE }

fun Fragment.snackbar(message: String, duration: Int) = Snackbar.make(requireView(), message, duration).show()

fun Fragment.toast(message: String, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(requireContext(), message, duration).show()
fun Fragment.toast(@StringRes message: Int, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(requireContext(), message, duration).show()

val Calendar.timeInSeconds: Long get() = timeInMillis / 1000

/** Milliseconds since the epoch to a Unix timestamp in seconds. */
fun Long.toUnixTimestamp(): Long = this / 1000
