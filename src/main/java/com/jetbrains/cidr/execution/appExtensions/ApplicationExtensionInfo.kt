/*
 * Holds an extension's bundle and type identifiers and converts them into an
 * AppCodeApplicationExtensionInfo Objective-C object.
 */
package com.jetbrains.cidr.execution.appExtensions

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID

data class ApplicationExtensionInfo(val bundleId: String, val typeId: String) {

  fun toObjcObject(): ID {
    val extensionInfo = Foundation.invoke(
      "AppCodeApplicationExtensionInfo",
      "infoWithBundleId:typeId:",
      Foundation.nsString(bundleId),
      Foundation.nsString(typeId)
    )

    return extensionInfo
  }

  companion object {
    @JvmStatic
    fun create(bundleId: String?, typeId: String?): ApplicationExtensionInfo? {
      // Null, empty or whitespace-only identifiers give null instead of an info object, so
      // create(id, " ") returns null.
      if (bundleId.isNullOrBlank() || typeId.isNullOrBlank()) return null
      return ApplicationExtensionInfo(bundleId, typeId)
    }
  }
}
