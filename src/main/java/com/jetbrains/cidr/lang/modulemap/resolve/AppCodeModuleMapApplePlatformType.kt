/*
 * A fixed set of Apple platform kinds used to sort out module maps by platform. Each instance owns
 * one universal signature built from itself. The companion maps a resolve configuration's SDK to a
 * kind, maps known project names to sets of kinds, and looks kinds up by name.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapUniversalSignature
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.module.SwiftOCResolveConfigurationSdkInfoExtractor

/**
 * The private constructor keeps the eight companion instances as the only ones, so instances
 * compare by identity.
 */
class AppCodeModuleMapApplePlatformType private constructor(val name: String) {
  val universalSignature: ModuleMapUniversalSignature = ModuleMapUniversalSignature(this)

  override fun toString(): String = "AppCodeModuleMapApplePlatformType(platform = $name)"

  companion object {
    private val MACOS = AppCodeModuleMapApplePlatformType("MACOS")
    private val IOS = AppCodeModuleMapApplePlatformType("IOS")
    private val IOS_SIMULATOR = AppCodeModuleMapApplePlatformType("IOS_SIMULATOR")
    private val TVOS = AppCodeModuleMapApplePlatformType("TVOS")
    private val TVOS_SIMULATOR = AppCodeModuleMapApplePlatformType("TVOS_SIMULATOR")
    private val WATCHOS = AppCodeModuleMapApplePlatformType("WATCHOS")
    private val WATCHOS_SIMULATOR = AppCodeModuleMapApplePlatformType("WATCHOS_SIMULATOR")
    private val CATALYST = AppCodeModuleMapApplePlatformType("CATALYST")

    val values = setOf(MACOS, IOS, IOS_SIMULATOR, TVOS, TVOS_SIMULATOR, WATCHOS, WATCHOS_SIMULATOR, CATALYST)

    /**
     * Returns null when no SDK can be found for the configuration.
     */
    fun getPlatform(configuration: OCResolveConfiguration): AppCodeModuleMapApplePlatformType? {
      val sdk = SwiftOCResolveConfigurationSdkInfoExtractor.getSdk(configuration) ?: return null

      return when {
        // Mac Catalyst is checked first and macOS last, so a Catalyst SDK yields CATALYST and
        // never MACOS.
        sdk.isMacCatalyst -> CATALYST
        sdk.isIOSDevice -> IOS
        sdk.isIOSSimulator -> IOS_SIMULATOR
        sdk.isTvDevice -> TVOS
        sdk.isTvSimulator -> TVOS_SIMULATOR
        sdk.isWatchDevice -> WATCHOS
        sdk.isWatchSimulator -> WATCHOS_SIMULATOR
        sdk.isMacOS -> MACOS
        else -> {
          // An SDK matching none of the checks is logged as an error and yields null instead of
          // throwing.
          ModuleMapLog.LOG.error("Unknown sdk for $configuration")
          null
        }
      }
    }

    /**
     * Device and simulator kinds come in pairs, so "iOSProject" yields both IOS and IOS_SIMULATOR;
     * any unlisted name throws a RuntimeException.
     */
    fun getPlatformsByProjectName(projectName: String): Set<AppCodeModuleMapApplePlatformType> {
      return when (projectName) {
        "osXProject" -> setOf(MACOS)
        "iOSProject" -> setOf(IOS, IOS_SIMULATOR)
        "tvOSProject" -> setOf(TVOS, TVOS_SIMULATOR)
        "watchOSProject" -> setOf(WATCHOS, WATCHOS_SIMULATOR)
        "iOSCatalystProject" -> setOf(CATALYST)
        else -> throw RuntimeException("Unknown project name $projectName")
      }
    }

    /**
     * Matches against the name given at construction, such as "IOS_SIMULATOR"; a name with no
     * match makes the non-null assertion throw.
     */
    fun byName(platform: String): AppCodeModuleMapApplePlatformType = values.firstOrNull { it.name == platform }!!
  }
}
