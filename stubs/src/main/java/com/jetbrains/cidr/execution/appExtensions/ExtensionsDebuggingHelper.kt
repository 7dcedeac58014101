// Stand-in for the product's ExtensionsDebuggingHelper: reaches a device or simulator through the native device framework to list apps, fetch their icons and host app extensions; no device or simulator is reachable here.
package com.jetbrains.cidr.execution.appExtensions

import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo
import java.awt.Image

class ExtensionsDebuggingHelper(val deviceIdentifier: String) {
  /** The icon of the installed app; none without a device to read it from. */
  suspend fun fetchIconImageForBundle(appInfo: HostApplicationInfo): Image? = null
}
