package com.minotia.android.service

/**
 * Field-readiness checks: battery and alarm state read from the platform, plus
 * vendor power-manager toggles that can only be attested by the operator.
 */
object FieldReadiness {

  /** Machine-checkable facts. */
  data class Facts(
    val batteryOptimisationExemptionHeld: Boolean,
    val backgroundRestricted: Boolean,
    val exactAlarmsAllowed: Boolean,
    /** A vendor power manager exists at all, so the manual items apply to this device. */
    val vendorPowerManagerPresent: Boolean,
  )

  enum class BatteryPosture { RESTRICTED, OPTIMISED, UNRESTRICTED }

  fun batteryPosture(exemptionHeld: Boolean, backgroundRestricted: Boolean): BatteryPosture =
    when {
      // A background restriction outranks a held exemption: both true gives RESTRICTED.
      backgroundRestricted -> BatteryPosture.RESTRICTED
      exemptionHeld -> BatteryPosture.UNRESTRICTED
      else -> BatteryPosture.OPTIMISED
    }

  /** Identifies an install, so a recorded attestation can be tied to it. */
  data class InstallIdentity(val versionCode: Long, val lastUpdateTime: Long)

  /** The operator's statement about the vendor toggles. */
  data class Attestation(
    val autoLaunch: Boolean = false,
    val secondaryLaunch: Boolean = false,
    val backgroundActivity: Boolean = false,
  ) {
    val complete: Boolean get() = autoLaunch && secondaryLaunch && backgroundActivity
  }

  enum class Item {
    BATTERY_UNRESTRICTED,
    BATTERY_OPTIMISATION_EXEMPTION,
    EXACT_ALARM,
    VENDOR_AUTO_LAUNCH,
    VENDOR_SECONDARY_LAUNCH,
    VENDOR_BACKGROUND_ACTIVITY,
    ;

    val isVendorToggle: Boolean get() =
      this == VENDOR_AUTO_LAUNCH || this == VENDOR_SECONDARY_LAUNCH || this == VENDOR_BACKGROUND_ACTIVITY
  }

  /** Whether a row was measured from the platform or attested by the operator. */
  enum class Evidence { MEASURED, ATTESTED }

  data class ReadinessRow(
    val item: Item,
    val satisfied: Boolean,
    val evidence: Evidence,
  )

  /**
   * The measured rows, followed by one attested row per vendor toggle when a vendor
   * power manager is present.
   */
  fun rows(facts: Facts, attestation: Attestation): List<ReadinessRow> {
    /**
     * BATTERY_UNRESTRICTED passes for OPTIMISED as well as UNRESTRICTED, so only a background
     * restriction fails it. This order is the order of the log fields.
     */
    val measured = listOf(
      ReadinessRow(
        Item.BATTERY_UNRESTRICTED,
        batteryPosture(
          facts.batteryOptimisationExemptionHeld,
          facts.backgroundRestricted,
        ) != BatteryPosture.RESTRICTED,
        Evidence.MEASURED,
      ),
      ReadinessRow(
        Item.BATTERY_OPTIMISATION_EXEMPTION,
        facts.batteryOptimisationExemptionHeld,
        Evidence.MEASURED,
      ),
      ReadinessRow(Item.EXACT_ALARM, facts.exactAlarmsAllowed, Evidence.MEASURED),
    )
    /**
     * Without a vendor power manager the attestation is ignored, so its toggles can never block.
     */
    if (!facts.vendorPowerManagerPresent) return measured
    return measured + listOf(
      ReadinessRow(Item.VENDOR_AUTO_LAUNCH, attestation.autoLaunch, Evidence.ATTESTED),
      ReadinessRow(Item.VENDOR_SECONDARY_LAUNCH, attestation.secondaryLaunch, Evidence.ATTESTED),
      ReadinessRow(Item.VENDOR_BACKGROUND_ACTIVITY, attestation.backgroundActivity, Evidence.ATTESTED),
    )
  }

  /** A recorded attestation holds only for the same install identity. */
  fun attestationSurvives(recorded: InstallIdentity?, current: InstallIdentity): Boolean =
    recorded != null && recorded == current

  /**
   * Uses the same test as blocks, which is true exactly when this list is non-empty.
   */
  fun outstanding(rows: List<ReadinessRow>): List<ReadinessRow> = rows.filterNot { it.satisfied }

  /** Any unsatisfied row blocks. */
  fun blocks(rows: List<ReadinessRow>): Boolean = rows.any { !it.satisfied }

  /** Startup log line naming the state of every row. */
  fun logLine(rows: List<ReadinessRow>): String {
    val fields = rows.joinToString(", ") { row ->
      val value = when {
        // Attested rows are checked before the plain satisfied test so that an attested row never
        // logs as "ok" or "MISSING".
        row.evidence == Evidence.ATTESTED && row.satisfied -> "attested"
        row.evidence == Evidence.ATTESTED -> "NOT ATTESTED"
        row.satisfied -> "ok"
        else -> "MISSING"
      }
      "${row.item.name}=$value"
    }
    // An empty row list does not block and logs "field readiness: ready ()".
    val status = if (blocks(rows)) "BLOCKED" else "ready"
    // For example: "field readiness: BLOCKED (BATTERY_UNRESTRICTED=ok,
    // BATTERY_OPTIMISATION_EXEMPTION=MISSING, EXACT_ALARM=ok)".
    return "field readiness: $status ($fields)"
  }
}
