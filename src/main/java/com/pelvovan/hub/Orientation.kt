/*
 * Maps the orientation setting to the activity's requested orientation.
 */
package com.pelvovan.hub

import android.content.pm.ActivityInfo

object Orientation {
    fun of(v: String): Int = when (v) {
        "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
