package com.minotia.android.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.minotia.android.R
import java.io.File

/**
 * What a device needs beyond "the service is foreground" to reconnect while PTT is idle.
 */
object BackgroundReadiness {

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // A missing PowerManager or a throwing query both read as "not exempt", so the caller may
        // prompt again.
        val power = context.getSystemService(PowerManager::class.java) ?: return false
        return runCatching { power.isIgnoringBatteryOptimizations(context.packageName) }.getOrDefault(false)
    }

    /** Opens the OS prompt that exempts this app from battery optimizations. */
    fun batteryExemptionIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${context.packageName}"))

    /**
     * Opens the per-app exact-alarm grant. Below API 31 the grant does not exist, so there is
     * nothing to open.
     */
    fun exactAlarmSettingsIntent(context: Context): Intent? {
        // The exact-alarm request action exists only from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            .setData(Uri.parse("package:${context.packageName}"))
    }

    /**
     * Whether the OS exemption prompt has already been put in front of this user — a
     * *marker file*, not a SharedPreferences flag.
     *
     * A file's existence is its whole truth and is committed when it is created.
     */
    fun hasAskedForExemption(context: Context): Boolean =
        runCatching { askedMarker(context).exists() }.getOrDefault(false)

    /**
     * A write failure is swallowed, so the prompt can be shown again later. Only the file's
     * existence is read, never its contents.
     */
    fun markExemptionAsked(context: Context) {
        runCatching { askedMarker(context).writeText("1") }
    }

    /** Kept in the app's files directory rather than its cache. */
    private fun askedMarker(context: Context): File =
        File(context.applicationContext.filesDir, "battery-exemption-asked")

    /** Whether some activity on the device can handle [intent]. */
    fun canOpen(context: Context, intent: Intent): Boolean =
        runCatching { intent.resolveActivity(context.packageManager) != null }.getOrDefault(false)

    /**
     * Allowlist guidance copy, as a string resource id so it resolves against the app's
     * locale at the time it is used.
     */
    @get:androidx.annotation.StringRes
    val vendorGuidanceStringRes: Int
        get() = R.string.ptt_vendor_guidance_huawei

    /** Whether the device's manufacturer ships its own power manager. */
    fun needsVendorAllowlisting(): Boolean {
        // An absent manufacturer becomes an empty string, which matches no entry.
        val maker = Build.MANUFACTURER.orEmpty().lowercase()
        return VENDORS_WITH_OWN_POWER_MANAGER.any { it in maker }
    }

    /** The power settings count as a fault only when neither setting is held. */
    fun powerSettingsAreAFault(
        exemptionHeld: Boolean,
        exactAlarmsAllowed: Boolean,
    ): Boolean = !exemptionHeld && !exactAlarmsAllowed

    /** Ask for the exemption only while joined, when it is not held and was not asked for before. */
    fun shouldRequestExemption(held: Boolean, alreadyAsked: Boolean, joined: Boolean): Boolean =
        joined && !held && !alreadyAsked

    /**
     * Entries must be lowercase, because they are matched as substrings of the lowercased
     * manufacturer; a maker string that only contains a listed name also counts.
     */
    private val VENDORS_WITH_OWN_POWER_MANAGER = listOf(
        "honor", "huawei", "xiaomi", "redmi", "poco",
        "oppo", "realme", "vivo", "oneplus", "meizu", "asus", "samsung",
    )
}
