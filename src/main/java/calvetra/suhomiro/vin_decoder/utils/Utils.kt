/*
 * Helpers shared by the screens: fade animations for views, a connectivity check, and
 * SharedPreferences storage for integer settings and the VIN history. The history is one
 * comma-joined string, newest first; addHistory reads it, prepends the VIN and writes it back, so
 * a VIN checked twice is listed twice.
 */
package calvetra.suhomiro.vin_decoder.utils

import android.content.Context
import android.net.ConnectivityManager
import android.view.View

private const val PREFERENCES = "vin_decoder"
private const val HISTORY = "HISTORY"
private const val FADE_DURATION = 300L

/** Shows the view with a fade */
fun View.fadeInAnimation() {
    // Only a hidden view starts from transparent, so fading in a view already shown does not make
    // it flash.
    if (visibility != View.VISIBLE) alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).duration = FADE_DURATION
}

/** Hides the view with a fade */
fun View.fadeOutAnimation() {
    animate().alpha(0f).setDuration(FADE_DURATION).withEndAction { visibility = View.GONE }
}

@Suppress("DEPRECATION")
fun isOnline(context: Context): Boolean =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

fun getValueInt(key: String, context: Context) = preferences(context).getInt(key, 0)

fun saveInt(key: String, value: Int, context: Context) = preferences(context).edit().putInt(key, value).apply()

/** Checked VINs, newest first */
fun getHistory(context: Context): List<String> =
    preferences(context).getString(HISTORY, null)?.split(",") ?: emptyList()

fun addHistory(vin: String, context: Context) =
    preferences(context).edit().putString(HISTORY, (listOf(vin) + getHistory(context)).joinToString(",")).apply()
