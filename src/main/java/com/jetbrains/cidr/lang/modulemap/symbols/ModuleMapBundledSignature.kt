package com.jetbrains.cidr.lang.modulemap.symbols

import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPlatformType
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPlatformTypeProvider
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext

/** The signature of a module map shipped pre-built for one platform: it holds for configurations of that platform. */
data class ModuleMapBundledSignature(val platform: ModuleMapPlatformType) : ModuleMapSignature {
  override fun isCompatibleOrNull(context: OCImmutableInclusionContext?): Boolean {
    val configuration = context?.configuration ?: return false
    return ModuleMapPlatformTypeProvider.getPlatform(configuration) == platform
  }
}
