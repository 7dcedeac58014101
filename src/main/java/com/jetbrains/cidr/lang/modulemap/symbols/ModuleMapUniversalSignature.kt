/*
 * Module map signature bound to one Apple platform, which matches an inclusion context only when
 * that context's configuration resolves to the same platform.
 */
package com.jetbrains.cidr.lang.modulemap.symbols

import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext

data class ModuleMapUniversalSignature(val platform: AppCodeModuleMapApplePlatformType) : ModuleMapSignature {

  override fun isCompatibleOrNull(context: OCImmutableInclusionContext?): Boolean {
    // A missing context or configuration counts as incompatible.
    val configuration = context?.configuration ?: return false
    val configurationPlatform = AppCodeModuleMapApplePlatformType.getPlatform(configuration)
    // A configuration whose platform cannot be resolved is logged and treated as incompatible.
    if (configurationPlatform == null) {
      ModuleMapLog.LOG.warn("Missing sdk for $configuration")
      return false
    }
    return configurationPlatform == platform
  }

}
