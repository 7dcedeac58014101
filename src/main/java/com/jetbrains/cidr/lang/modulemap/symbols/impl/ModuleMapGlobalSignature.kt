package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.intellij.openapi.util.Ref
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPlatformType
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPlatformTypeProvider
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSignature
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

/** The signature of a module map built without a configuration (the global cache's). */
object ModuleMapGlobalSignature : ModuleMapSignature {
  override fun isCompatibleOrNull(context: OCImmutableInclusionContext?): Boolean = context?.configuration == null
}

/**
 * The global item for no configuration, else the bundled item of the configuration's platform. A
 * non-null result is final, even if it holds null; null means the caller has to look further.
 */
internal fun <Item> getBundledItem(globalItem: Item?,
                                   bundledItems: Map<ModuleMapPlatformType, Item>,
                                   configuration: OCResolveConfiguration?): Ref<Item?>? {
  if (configuration == null) return Ref(globalItem)
  val platform = ModuleMapPlatformTypeProvider.getPlatform(configuration) ?: return null
  return bundledItems[platform]?.let { Ref<Item?>(it) }
}
