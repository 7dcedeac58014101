/*
 * Wraps a native Objective-C app-info object and reads its bundle path, bundle id, display name
 * and hidden flag once, when it is built. Instances come only from create, which maps a nil id to
 * null.
 */
package com.jetbrains.cidr.execution.deviceSupport

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID

import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.NonNls

class JBAppInfo private constructor(appInfoId: ID) {
  /**
   * If a property returns null, this line throws, so construction fails.
   */
  val bundlePath: String = getStringPropertyValue(appInfoId, "bundlePath")!!
  val bundleId: String = getStringPropertyValue(appInfoId, "bundleID")!!
  val bundleDisplayName: String = getStringPropertyValue(appInfoId, "bundleDisplayName")!!
  val isHidden = Foundation.invoke(appInfoId, "isHidden").booleanValue()

  private fun getStringPropertyValue(appInfoId: ID, @NonNls objcPropertyName: String): String? =
    Foundation.toStringViaUTF8(Foundation.invoke(appInfoId, objcPropertyName))

  companion object {
    @JvmStatic
    fun create(appInfoId: ID) = if (appInfoId != ID.NIL) JBAppInfo(appInfoId) else null
  }
}
