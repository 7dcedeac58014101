/*
 * Picks the global or per-platform item for a configuration; both packs use it.
 */
package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.intellij.openapi.util.Ref
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.xcode.model.XcodeMetaData

// A non-null result is final, even if it holds null; null means the caller has to look further.
internal fun <Item> getUniversalItem(globalItem: Item?,
                                     universalItems: Map<AppCodeModuleMapApplePlatformType, Item>,
                                     configuration: OCResolveConfiguration?): Ref<Item?>? = when {
  configuration == null -> Ref(globalItem)
  else -> {
    val platform = AppCodeModuleMapApplePlatformType.getPlatform(configuration)
    when {
      // A platform with no entry gives null, so the caller goes on to its other items.
      platform != null -> universalItems[platform]?.let { Ref<Item?>(it) }
      else -> when {
        // With no known platform, Xcode build settings send the caller on to search further;
        // otherwise the global item is used once the project's Xcode metadata is initialized.
        XcodeMetaData.getBuildSettings(configuration) != null -> null
        XcodeMetaData.getInstance(configuration.project).isInitialized -> Ref(globalItem)
        else -> null
      }
    }
  }
}
