/*
 * Indexes Xcode extension-point dictionaries by lowercased platform family and extension point
 * identifier, recording each point's debug mode and post-launch actions keyed by host bundle
 * identifier. cacheXcodeExtensionEntry fills the two-level map, while getPostLaunchActionId and
 * getDebugMode read it, falling back to a bundle-independent action and the default debug mode.
 */
package com.jetbrains.cidr.execution.appExtensions

import com.jetbrains.cidr.xcode.Dictionary
import org.jetbrains.annotations.NonNls
import java.util.HashMap
import java.util.function.Function

class ExtensionTypeInfoCache {
  /**
   * Outer key is the platform family, inner key the extension point identifier; both levels are
   * created on demand, including by the read methods through getPlatformCache.
   */
  private val myExtensionInfoCache = HashMap<String, MutableMap<String, ApplicationExtensionTypeDebugInfo>>()

  fun cacheXcodeExtensionEntry(xcodeExtensionDictionary: Dictionary) {
    // Dictionaries without a platform family are skipped; because the family is lowercased here,
    // readers must pass a lowercased family to find anything.
    val platformFamily = xcodeExtensionDictionary.getString("platformFamily")?.toLowerCase() ?: return
    val platformCache = getPlatformCache(platformFamily)
    xcodeExtensionDictionary.getAttributeList("entry", Dictionary::class.java, null)?.forEach {
      val extensionTypeId = it.getString("extensionPoint")
      val actionId = it.getString("action")
      val debugModeString = it.getString("debugMode")
      if (extensionTypeId.isNullOrEmpty()) {
        return@forEach
      }
      val debugMode = debugModeString?.let { ApplicationExtensionDebugMode.parse(it) } ?: ApplicationExtensionDebugMode.DEFAULT
      // The first entry seen for an extension point fixes its debug mode; later entries for the
      // same point only add or overwrite actions.
      val extensionTypeInfo = platformCache.computeIfAbsent(extensionTypeId, Function {
        ApplicationExtensionTypeDebugInfo(it, debugMode, HashMap())
      })
      if (!actionId.isNullOrEmpty()) {
        // A missing bundle identifier stores the action under the empty key, so an entry with only
        // an action answers for every host bundle that has no entry of its own.
        val bundleId = it.getString("bundleIdentifier") ?: ""
        extensionTypeInfo.postLaunchActionsMap[bundleId] = actionId
      }
    }
  }

  private fun getPlatformCache(platformFamilyId: String)
      : MutableMap<String, ApplicationExtensionTypeDebugInfo> {
    return myExtensionInfoCache.computeIfAbsent(platformFamilyId,
                                                Function { HashMap() })
  }

  fun getPostLaunchActionId(platformFamilyId: String,
                            extensionTypeId: String,
                            hostAppBundleId: String): String? {
    val platformCache = getPlatformCache(platformFamilyId)
    platformCache[extensionTypeId]?.postLaunchActionsMap?.get(hostAppBundleId)?.let {
      return it
    }
    platformCache[extensionTypeId]?.postLaunchActionsMap?.get("")?.let {
      return it
    }
    return null
  }

  fun getDebugMode(platformFamilyId: String, extensionTypeId: String): ApplicationExtensionDebugMode {
    return getPlatformCache(platformFamilyId)[extensionTypeId]?.debugMode ?: ApplicationExtensionDebugMode.DEFAULT
  }

  companion object {
    @NonNls
    const val XCODE_EP_NAME = "Xcode.IDEKit.ExtensionPointIdentifierToBundleIdentifier"
  }
}
