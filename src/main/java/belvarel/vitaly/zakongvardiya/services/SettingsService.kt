package belvarel.vitaly.zakongvardiya.services

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import belvarel.vitaly.zakongvardiya.R

/**
 * Time of the last interstitial that isAdsTime allowed, in milliseconds.
 */
const val ADS_TIME_PREF = "ADS_TIME_PREF"

/**
 * Shortest interval between two interstitials.
 */
const val ADS_INTERVAL = 3 * 60 * 1000L

@Suppress("DEPRECATION")
private fun getSharedPref(context: Context): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(context)

fun getSharedPrefBoolean(key: String, context: Context): Boolean = getSharedPref(context).getBoolean(key, false)

fun setSharedPrefInt(key: String, value: Int, context: Context) {
    getSharedPref(context).edit().putInt(key, value).apply()
}

/**
 * Размер шрифта текста по настройке пользователя: 1 - мелкий, 2 - средний, 3 - крупный
 */
fun getTextSizeSetting(context: Context): Float =
    when (getSharedPref(context).getInt(context.getString(R.string.FONT_SIZE_PREF), 2)) {
        1 -> 14f
        3 -> 22f
        else -> 18f
    }

/**
 * True when no interstitial was allowed in the last ADS_INTERVAL; the time is then taken as the
 * time of the last one.
 */
fun isAdsTime(context: Context): Boolean {
    val now = System.currentTimeMillis()
    if (now - getSharedPref(context).getLong(ADS_TIME_PREF, 0L) < ADS_INTERVAL)
        return false
    getSharedPref(context).edit().putLong(ADS_TIME_PREF, now).apply()
    return true
}
