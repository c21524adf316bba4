package com.minotia.android.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Opens the right settings page for each readiness item.
 *
 * There is no public Android API for managing an app's auto-launch, so vendor component
 * names are tried instead. A component that does not exist makes startActivity throw, so
 * every candidate is resolved before it is launched, and whatever does not resolve is
 * skipped rather than attempted.
 */
object ReadinessIntents {

    data class Candidate(val packageName: String, val className: String) {
        fun toIntent(): Intent = Intent().setComponent(ComponentName(packageName, className))
    }

    /** Where an opened item actually landed, for the session log. */
    data class Opened(val route: Route, val target: String)

    enum class Route { KNOWN_COMPONENT, DISCOVERED_COMPONENT, VENDOR_APP_HOME, ANDROID_SETTINGS, APP_DETAILS, NONE }

    /** Words a real "start apps automatically" screen in a manager tends to contain. */
    val STARTUP_NAME_HINTS = listOf(
        "startup", "autostart", "auto_start", "selfstart", "bootstart",
        "boottime", "protectactivity", "backgroundstart",
    )

    /**
     * The vendor management apps whose components are worth probing, given the device's
     * manufacturer and brand. Honor and Huawei devices try both system manager packages.
     */
    fun vendorManagerPackages(manufacturer: String, brand: String): List<String> {
        val m = manufacturer.lowercase()
        val b = brand.lowercase()
        // Manufacturer and brand are joined so a match in either field counts. Branch order
        // matters: a device reporting both "huawei" and "honor" takes the honor branch.
        val both = "$m $b"
        return when {
            "honor" in both -> listOf("com.hihonor.systemmanager", "com.huawei.systemmanager")
            "huawei" in both -> listOf("com.huawei.systemmanager", "com.hihonor.systemmanager")
            "xiaomi" in both || "redmi" in both || "poco" in both ->
                listOf("com.miui.securitycenter")
            "oppo" in both || "realme" in both || "oneplus" in both ->
                listOf("com.oplus.safecenter", "com.coloros.safecenter", "com.oneplus.security")
            "vivo" in both || "iqoo" in both ->
                listOf("com.vivo.permissionmanager", "com.iqoo.secure")
            "samsung" in both -> listOf("com.samsung.android.lool")
            "meizu" in both -> listOf("com.meizu.safe")
            "asus" in both -> listOf("com.asus.mobilemanager")
            else -> emptyList()
        }
    }

    /** True when a class name reads like a start-up / background management screen. */
    fun matchesStartupScreen(className: String): Boolean {
        val c = className.lowercase()
        // This is a case-insensitive substring test: "AutoStartManagementActivity" lowercases to a
        // string containing "autostart".
        return STARTUP_NAME_HINTS.any { it in c }
    }

    /**
     * Known startup-management components per vendor. These are best-effort starting
     * points; everything here is resolved before it is used and skipped when it does not
     * exist on the device.
     */
    fun knownStartupComponents(manufacturer: String, brand: String): List<Candidate> {
        val m = manufacturer.lowercase()
        val b = brand.lowercase()
        val both = "$m $b"
        return when {
            "honor" in both || "huawei" in both -> {
                val names = listOf(
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity",
                )
                // Honor packages mirror Huawei class names under a different prefix, so
                // "com.huawei.systemmanager.optimize.process.ProtectActivity" becomes
                // "com.hihonor.systemmanager.optimize.process.ProtectActivity". Honor candidates
                // come first.
                val hihonor = names.map { Candidate("com.hihonor.systemmanager", it.replace("com.huawei", "com.hihonor")) }
                val huawei = names.map { Candidate("com.huawei.systemmanager", it) }
                hihonor + huawei
            }
            "xiaomi" in both || "redmi" in both || "poco" in both -> listOf(
                Candidate(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                ),
            )
            "oppo" in both || "realme" in both -> listOf(
                Candidate(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                ),
                Candidate(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity",
                ),
            )
            "vivo" in both || "iqoo" in both -> listOf(
                Candidate(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                ),
            )
            "asus" in both -> listOf(
                Candidate(
                    "com.asus.mobilemanager",
                    "com.asus.mobilemanager.autostart.AutoStartActivity",
                ),
            )
            else -> emptyList()
        }
    }

    /**
     * Returns the first of [candidates] that [resolves], or null. Generic in the candidate
     * type so the rule does not depend on an Android Intent.
     */
    fun <T> firstResolvable(candidates: List<T>, resolves: (T) -> Boolean): T? =
        candidates.firstOrNull { resolves(it) }

    /**
     * Any exception during resolution counts as not resolvable, so callers only ever see true or
     * false.
     */
    fun resolves(context: Context, intent: Intent): Boolean = runCatching {
        intent.resolveActivity(context.packageManager) != null
    }.getOrDefault(false)

    /**
     * Discovers any exported activity in a vendor manager package, disabled components
     * included, whose class name reads like a start-up screen.
     */
    fun discoverStartupActivities(context: Context): List<Candidate> {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val brand = Build.BRAND.orEmpty()
        return vendorManagerPackages(manufacturer, brand).flatMap { pkg ->
            runCatching {
                @Suppress("DEPRECATION")
                val activities = context.packageManager
                    .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS)
                    .activities ?: emptyArray()
                // Only exported activities can be started by another app, so non-exported matches
                // are dropped even when their names fit.
                activities
                    .filter { it.exported && matchesStartupScreen(it.name) }
                    .map { Candidate(pkg, it.name) }
            }.getOrDefault(emptyList())
        }
    }

    /**
     * What this device actually offers, for the session log: the vendor packages sought,
     * which of them are visible, which known components resolve, and which exported
     * startup activities were discovered.
     */
    fun discoveryCensus(context: Context): String {
        val device = "${Build.MANUFACTURER}/${Build.BRAND} (Android ${Build.VERSION.RELEASE})"
        val packages = vendorManagerPackages(Build.MANUFACTURER.orEmpty(), Build.BRAND.orEmpty())
        val visible = packages.filter { pkg ->
            runCatching {
                // This call is only a visibility probe. The result is discarded and success alone
                // means visible.
                context.packageManager.getPackageInfo(pkg, 0)
                true
            }.getOrDefault(false)
        }
        val discovered = discoverStartupActivities(context)
        val resolving = knownStartupComponents(
            Build.MANUFACTURER.orEmpty(),
            Build.BRAND.orEmpty(),
        ).filter { resolves(context, it.toIntent()) }
        return "readiness intents on $device: " +
            "vendor packages sought=${packages.joinToString("|").ifEmpty { "none" }}, " +
            "visible=${visible.joinToString("|").ifEmpty { "NONE" }}, " +
            "known components resolving=${resolving.joinToString("|") { it.className }.ifEmpty { "NONE" }}, " +
            "discovered exported startup activities=${discovered.joinToString("|") { "${it.packageName}/${it.className}" }.ifEmpty { "NONE" }}"
    }

    fun appDetailsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))

    /**
     * Opens the most specific settings page available for [item], falling back to the app
     * details page. [Opened.target] records what was actually launched.
     */
    fun open(context: Context, item: FieldReadiness.Item): Opened {
        // List order is priority order. The first entry that both resolves and launches wins, and
        // app details is always appended last.
        val attempts = mutableListOf<Pair<Route, Intent>>()
        when (item) {
            FieldReadiness.Item.BATTERY_OPTIMISATION_EXEMPTION -> {
                attempts += Route.ANDROID_SETTINGS to BackgroundReadiness.batteryExemptionIntent(context)
                attempts += Route.ANDROID_SETTINGS to Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            }
            FieldReadiness.Item.BATTERY_UNRESTRICTED -> {
                attempts += Route.APP_DETAILS to appDetailsIntent(context)
            }
            FieldReadiness.Item.EXACT_ALARM -> {
                // When there is no exact-alarm page, only the app details fallback remains.
                BackgroundReadiness.exactAlarmSettingsIntent(context)
                    ?.let { attempts += Route.ANDROID_SETTINGS to it }
            }
            FieldReadiness.Item.VENDOR_AUTO_LAUNCH,
            FieldReadiness.Item.VENDOR_SECONDARY_LAUNCH,
            FieldReadiness.Item.VENDOR_BACKGROUND_ACTIVITY,
            -> {
                knownStartupComponents(Build.MANUFACTURER.orEmpty(), Build.BRAND.orEmpty())
                    .forEach { attempts += Route.KNOWN_COMPONENT to it.toIntent() }
                // A discovered activity may repeat a known one. It is appended after, so a hit is
                // logged under KNOWN_COMPONENT.
                discoverStartupActivities(context)
                    .forEach { attempts += Route.DISCOVERED_COMPONENT to it.toIntent() }
                // Packages without a launcher entry return null and are dropped.
                vendorManagerPackages(Build.MANUFACTURER.orEmpty(), Build.BRAND.orEmpty())
                    .mapNotNull { context.packageManager.getLaunchIntentForPackage(it) }
                    .forEach { attempts += Route.VENDOR_APP_HOME to it }
            }
        }
        // App details is the last resort.
        attempts += Route.APP_DETAILS to appDetailsIntent(context)

        for ((route, intent) in attempts) {
            // An unresolved component would make startActivity throw, so skip it here. runCatching
            // below still catches anything resolution misses, such as a resolvable activity that
            // refuses the launch, and the loop then moves on.
            if (!resolves(context, intent)) continue
            val launched = runCatching {
                // Copy the stored intent before adding NEW_TASK so the entry in attempts stays
                // unchanged. NEW_TASK is required because the context may not be an Activity.
                context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            }.getOrDefault(false)
            if (launched) {
                // Explicit intents log their component and action intents log their action.
                // Example: "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity".
                val target = intent.component?.flattenToShortString() ?: intent.action.orEmpty()
                SessionTrace.record(
                    SessionTrace.Area.SESSION,
                    "readiness: opened ${item.name} via $route ($target)",
                )
                return Opened(route, target)
            }
        }
        // This is reached only when every attempt failed, including app details.
        SessionTrace.record(
            SessionTrace.Area.SESSION,
            "readiness: NOTHING opened for ${item.name} - even app details refused",
        )
        // NONE always carries an empty target.
        return Opened(Route.NONE, "")
    }
}
