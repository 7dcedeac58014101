/*
 * Indexes Xcode extension-point dictionaries by platform family and extension type, then answers
 * debug-mode and post-launch-action queries from that index. cacheXcodeExtensionEntry fills the
 * nested maps, and the getters only read them. When nothing was cached, the getters fall back to
 * defaults, so entries must be cached before queries return anything specific.
 */
package com.jetbrains.cidr.execution.appExtensions

import com.jetbrains.cidr.xcode.Dictionary

import java.util.HashMap
import java.util.Locale

import org.jetbrains.annotations.NonNls

internal class ExtensionTypeInfoCache {
  private val myExtensionInfoCache: MutableMap<String, MutableMap<String, ApplicationExtensionTypeDebugInfo>> = HashMap()

  fun cacheXcodeExtensionEntry(xcodeExtensionDictionary: Dictionary) {
    val platformFamily = xcodeExtensionDictionary.getString("platformFamily") ?: return
    val platformCache = getPlatformCache(platformFamily.lowercase(Locale.getDefault()))
    val entries = xcodeExtensionDictionary.getAttributeList("entry", Dictionary::class.java, null) ?: return

    for (entry in entries) {
      val extensionTypeId = entry.getString("extensionPoint")
      val actionId = entry.getString("action")
      val debugModeString = entry.getString("debugMode")

      if (extensionTypeId.isNullOrEmpty()) continue

      // A missing debugMode string and one that does not parse both become DEFAULT.
      val mode = debugModeString?.let { ApplicationExtensionDebugMode.parse(it) ?: ApplicationExtensionDebugMode.DEFAULT }
                 ?: ApplicationExtensionDebugMode.DEFAULT
      // Only the first entry for an extension type sets its debug mode, and later entries only add
      // actions.
      val extensionTypeInfo = platformCache.computeIfAbsent(extensionTypeId) {
        ApplicationExtensionTypeDebugInfo(mode, HashMap())
      }

      if (!actionId.isNullOrEmpty()) {
        // An entry without a host bundle id goes under the empty key, and a repeated bundle id
        // keeps the last action.
        extensionTypeInfo.postLaunchActionsMap[entry.getString("bundleIdentifier") ?: ""] = actionId
      }
    }
  }

  /**
   * Lookups also create an empty map for an unknown platform, so queries grow the outer map too.
   */
  private fun getPlatformCache(platformFamilyId: String) = myExtensionInfoCache.computeIfAbsent(platformFamilyId) { HashMap() }

  /**
   * Example: if host "A" has action "a1" and no-host has "a0", host "A" yields "a1" and host "B"
   * yields "a0".
   */
  fun getPostLaunchActionId(platformFamilyId: String, extensionTypeId: String, hostAppBundleId: String): String? {
    val platformCache = getPlatformCache(platformFamilyId)
    // Falls back to the action registered without a host bundle identifier
    return platformCache[extensionTypeId]?.postLaunchActionsMap?.get(hostAppBundleId)
           ?: platformCache[extensionTypeId]?.postLaunchActionsMap?.get("")
  }

  fun getDebugMode(platformFamilyId: String, extensionTypeId: String): ApplicationExtensionDebugMode =
    getPlatformCache(platformFamilyId)[extensionTypeId]?.debugMode ?: ApplicationExtensionDebugMode.DEFAULT

  companion object {
    @NonNls const val XCODE_EP_NAME = "Xcode.IDEKit.ExtensionPointIdentifierToBundleIdentifier"
  }
}
