/*
 * Holds a host application's bundle id, display name, install path and whether it is an already
 * running process. It is built either from a parsed dictionary entry or from a JBAppInfo.
 * toObjcObject passes the bundle id and install path to an Objective-C class through Foundation.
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
  @NonNls val bundleId: String,
  @NlsContexts.Label val displayedName: String,
  val isExistingProcess: Boolean,
  val installedPath: String
) {

  fun toObjcObject(): ID {
    return Foundation.invoke(
      "AppCodeHostApplicationInfo", "infoWithBundleId:installedPath:",
      Foundation.nsString(bundleId), Foundation.nsString(installedPath)
    )
  }

  companion object {
    fun create(entryDictionary: Dictionary): HostApplicationInfo? {
      val bundleId = entryDictionary.getString("bundleIdentifier")
      // Any value other than "true", compared case-insensitively, becomes false; only a missing
      // key leaves this null.
      val isExistingProcess = entryDictionary.getString("existingProcess")?.run {
        StringUtil.equalsIgnoreCase("true", this)
      }
      val installedPath = entryDictionary.getString("installedPath")
      val displayedName = entryDictionary.getString("name")

      // All four keys must be present, otherwise the entry is rejected with null.
      if (bundleId != null && isExistingProcess != null && installedPath != null && displayedName != null) {
        return HostApplicationInfo(bundleId, displayedName, isExistingProcess, installedPath)
      }
      return null
    }

    fun create(jbAppInfo: JBAppInfo): HostApplicationInfo {
      // Apps from JBAppInfo are never marked as existing processes.
      return HostApplicationInfo(jbAppInfo.bundleId, jbAppInfo.bundleDisplayName, false, jbAppInfo.bundlePath)
    }
  }

}
