package com.jetbrains.cidr.xcode.model

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurationImpl
import com.jetbrains.cidr.lang.workspace.OCUnloadedResolveContext
import com.jetbrains.cidr.xcode.frameworks.AppleSdk
import com.jetbrains.cidr.xcode.model.XCLoadResolveContextIntentionAction.LoadAllArch
import com.jetbrains.cidr.xcode.model.XCLoadResolveContextIntentionAction.LoadSdk
import com.jetbrains.cidr.xcode.pbxproj.PbxId
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsConfigurable
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings
import org.jetbrains.annotations.NonNls

/**
 * A resolve context that was not loaded because of the unloaded resolve contexts settings.
 *
 * @property buildConfig The Xcode build configuration of the context.
 * @property sdk The SDK of the context.
 * @property arch The architecture of the context.
 */
data class XCUnloadedResolveContext(
  val buildConfig: XCBuildConfiguration,
  val sdk: AppleSdk,
  val arch: ArchitectureValue) : OCUnloadedResolveContext {
  /**
   * Computed once on first access, so the name stays fixed for this instance even if the target is
   * later renamed.
   */
  override val displayName by lazy {
    val targetName = XcodeMetaData.getTargetName(buildConfig.target)
    val variant = XcodeMetaData.createVariant(buildConfig, sdk, arch)
    OCResolveConfigurationImpl.getConfigurationDisplayName(targetName, variant)
  }

  override fun getConfigurableToSelect(): Class<out Configurable>? = XCUnloadedResolveContextsConfigurable::class.java

  /**
   * Both outcomes are computed from current settings: the SDK branch if this platform is not
   * loaded, the arch branch if archs are restricted, otherwise the default with a warning.
   */
  private inline fun <T> determineInverse(project: Project, @NonNls message: String, defaultValue: T, sdkFunction: (XCUnloadedResolveContextsSettings.Sdk) -> T, archFunction: () -> T): T {
    val settings = XCUnloadedResolveContextsSettings.getInstance(project).state
    // When the platform is loaded, the context can only have been dropped by the architecture
    // restriction.
    if (settings.loadedSdks.shouldLoad(sdk.platformType)) {
      // If the user restricted the loaded architectures, offer to load all architectures.
      if (settings.restrictArchs) {
        return archFunction()
      }
    } else {
      // The platform that was not loaded is read from the loadedSdks settings.
      settings.loadedSdks.inverse()?.let { return sdkFunction(it) }
    }

    // Reached when neither the SDK nor the arch filter explains why this context was unloaded.
    OCLog.LOG.warn("Could not determine $message.\nUnloaded Context: $this\nCurrent Settings: $settings")
    return defaultValue
  }

  /**
   * A context with a blank arch id is ranked below ones that name a concrete architecture.
   */
  override fun getPriority(): PriorityAction.Priority =
    if (arch.id.isNotBlank()) PriorityAction.Priority.NORMAL else PriorityAction.Priority.LOW

  /**
   * The description of the context as displayed in the settings.
   *
   * Return null if the context was not filtered out by the settings.
   */
  override fun getUnloadedDescription(project: Project): String? = determineInverse(project, "description of unloaded contexts", null,
                                                                  { sdk -> AppCodeBundle.message("resolve.contexts.unloaded.sdks", sdk) },
                                                                  { AppCodeBundle.message("resolve.contexts.unloaded.archs") })

  /**
   * The list of intention actions that will modify the Xcode settings to also load this context.
   */
  override fun getLoadIntentionActions(project: Project): Collection<IntentionAction> =
    determineInverse(project, "which unloaded contexts to load", emptyList(),
                     { sdk -> listOf(LoadSdk(sdk), LoadSdk(XCUnloadedResolveContextsSettings.Sdk.SIMULATOR_DEVICE)) },
                     { listOf(LoadAllArch) })

  /**
   * Relation is by build configuration only; SDK and arch are ignored.
   */
  override fun isRelatedTo(config: OCResolveConfiguration) = XcodeMetaData.getBuildConfigurationFor(config) == buildConfig

  override fun compareTo(other: OCUnloadedResolveContext): Int {
    // Case-insensitive name first, so sorting follows what the user sees.
    val nameResult = displayName.compareTo(other.displayName, true)
    if (nameResult != 0) return nameResult
    if (other is XCUnloadedResolveContext) {
      // Ties on name are broken by build configuration id; contexts of other types with equal
      // names compare as 0.
      val idResult = PbxId.COMPARATOR.compare(buildConfig.id, other.buildConfig.id)
      if (idResult != 0) return idResult
    }
    return 0
  }
}
