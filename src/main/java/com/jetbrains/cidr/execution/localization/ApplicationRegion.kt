/*
 * Models the OS region a run configuration can select, either a country keyed by ISO code or the
 * SystemRegion singleton that stands for the OS setting. Equality and hashing use only id.
 */
package com.jetbrains.cidr.execution.localization

import com.jetbrains.cidr.AppCodeBundle

/**
 * Represents OS region.
 */
sealed class ApplicationRegion(val id: String, val displayName: String) {
  companion object {
    @JvmStatic
    val default: SystemRegion get() = SystemRegion

    /**
     * Compares by id through equals, so any region whose id matches SystemRegion's counts as the
     * default, not just the singleton.
     */
    @JvmStatic
    fun isDefault(region: ApplicationRegion) = region == SystemRegion
  }

  class ApplicationCountry(countryISOCode: String, displayName: String) : ApplicationRegion(countryISOCode, displayName)

  object SystemRegion : ApplicationRegion(
    id = "",
    displayName = AppCodeBundle.message("execution.localization.system.region")
  )

  override fun equals(other: Any?) = this === other || (other is ApplicationRegion && id == other.id)

  override fun hashCode() = id.hashCode()
}
