/*
 * Holds one host application's bundle id, shown name, installed path and whether it is an already
 * running process. It is built either from a parsed dictionary entry or from an app bundle's info.
 * The dictionary path returns null unless all four keys are present. The bundle path always
 * succeeds, with isExistingProcess false.
 */
package com.jetbrains.cidr.execution.simulatorSupport

import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.execution.deviceSupport.JBAppInfo
import com.jetbrains.cidr.xcode.Dictionary

import org.jetbrains.annotations.NonNls

data class HostApplicationInfo(
  /**
   * bundleId of application
   */
  @NonNls val bundleId: String,
  /**
   * Name of the application as shown to the user
   */
  @NlsContexts.Label val displayedName: String,
  val isExistingProcess: Boolean,
  val installedPath: String
) {
  /**
   * Creates the Objective-C AppCodeHostApplicationInfo counterpart of this info.
   */
  fun toObjcObject(): ID {
    // Only bundleId and installedPath reach the native factory; displayedName and
    // isExistingProcess stay on the Kotlin side.
    return Foundation.invoke("AppCodeHostApplicationInfo", "infoWithBundleId:installedPath:",
                             Foundation.nsString(bundleId),
                             Foundation.nsString(installedPath))
  }

  companion object {
    fun create(entryDictionary: Dictionary): HostApplicationInfo? {
      val bundleId = entryDictionary.getString("bundleIdentifier")
      // Any present value other than "true" in some letter case, such as "YES", yields false; only
      // a missing key yields null and rejects the entry.
      val isExistingProcess = entryDictionary.getString("existingProcess")?.let { StringUtil.equalsIgnoreCase("true", it) }
      val installedPath = entryDictionary.getString("installedPath")
      val displayedName = entryDictionary.getString("name")
      if (bundleId == null || isExistingProcess == null || installedPath == null || displayedName == null) return null

      return HostApplicationInfo(bundleId, displayedName, isExistingProcess, installedPath)
    }

    /**
     * Host application described by the given app bundle; never an existing process.
     */
    fun create(jbAppInfo: JBAppInfo): HostApplicationInfo {
      return HostApplicationInfo(jbAppInfo.bundleId, jbAppInfo.bundleDisplayName,
                                 false, jbAppInfo.bundlePath)
    }
  }
}
