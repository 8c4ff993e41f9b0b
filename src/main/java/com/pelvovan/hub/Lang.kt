/*
 * The interface language setting: "system" follows the device, "zh" and "en" override it for the
 * hub's screens by wrapping their base context.
 */
package com.pelvovan.hub

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object Lang {
    val CHOICES = listOf("system", "zh", "en")

    fun wrap(base: Context): Context {
        val tag = HubSettings(base).language
        if (tag == "system") return base
        val conf = Configuration(base.resources.configuration)
        conf.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(conf)
    }
}
