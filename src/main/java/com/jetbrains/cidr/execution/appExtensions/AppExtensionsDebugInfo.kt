/*
 * Bundles what is needed to debug an app extension and converts it into an Objective-C
 * AppCodeAppExtensionsDebugInfo object. Each nested value is converted first: info objects through
 * their own toObjcObject, lists into NSArrays and the environment map into an NSDictionary. All
 * six are then passed, in the selector's order, to one class-method call.
 */
package com.jetbrains.cidr.execution.appExtensions

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo
import java.io.File

data class AppExtensionsDebugInfo(
  val mainExtensionInfo: ApplicationExtensionInfo,
  val mainExtensionDebugMode: ApplicationExtensionDebugMode,
  val mainExtensionExecutableFile: File?,
  val embeddedExtensionsList: List<ApplicationExtensionInfo>,
  val hostApplicationInfo: HostApplicationInfo,
  val environment: Map<String, String>,
  val launchArguments: List<String>,
) {
  fun toObjcObject(): ID {
    val mainExtensionInfoObj = mainExtensionInfo.toObjcObject()
    val mainExtensionDebugModeObj = mainExtensionDebugMode.toObjcObject()
    val embeddedExtensionsListObj = Foundation.fillArray(embeddedExtensionsList.map(ApplicationExtensionInfo::toObjcObject).toTypedArray())
    val hostApplicationInfoObj = hostApplicationInfo.toObjcObject()
    // Keys and values come from the same map in matching iteration order, so each key stays paired
    // with its own value.
    val environmentObj = Foundation.createDict(environment.keys.toTypedArray(), environment.values.toTypedArray())
    val launchArgumentsObj = Foundation.fillArray(launchArguments.toTypedArray())

    val debugInfo = Foundation.invoke(
      "AppCodeAppExtensionsDebugInfo",
      "infoWithMainExtensionInfo:mainExtensionDebugMode:embeddedExtensionsList:hostApplicationInfo:environment:launchArguments:",
      mainExtensionInfoObj,
      mainExtensionDebugModeObj,
      embeddedExtensionsListObj,
      hostApplicationInfoObj,
      environmentObj,
      launchArgumentsObj
    )

    return debugInfo
  }
}
