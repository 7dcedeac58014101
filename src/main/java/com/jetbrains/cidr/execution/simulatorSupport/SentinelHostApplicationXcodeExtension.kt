/*
 * Describes an Xcode extension that lists sentinel host applications for one platform family, read
 * from a dictionary with id, platformFamily and entry items. create returns null when any of these
 * three is missing, and it turns each entry into a HostApplicationInfo.
 */
package com.jetbrains.cidr.execution.simulatorSupport

import com.jetbrains.cidr.xcode.Dictionary
import org.jetbrains.annotations.NonNls

class SentinelHostApplicationXcodeExtension private constructor(
  val id: String,
  val platformFamily: String,
  val hostApplicationList: List<HostApplicationInfo>
) {

  companion object {
    @NonNls
    const val APP_EXTENSIONS_SENTINEL_HOST_APP_EP = "Xcode.IDEKit.ExtensionSentinelHostApplications"

    fun create(extensionDictionary: Dictionary): SentinelHostApplicationXcodeExtension? {
      val platformFamily = extensionDictionary.getString("platformFamily")
      val id = extensionDictionary.getString("id")
      val sentinelHostApplicationList = parseApplicationList(extensionDictionary)

      if (platformFamily != null && id != null && sentinelHostApplicationList != null) {
        return SentinelHostApplicationXcodeExtension(id, platformFamily, sentinelHostApplicationList)
      }
      return null
    }

    private fun parseApplicationList(
      dictionary: Dictionary
    ): List<HostApplicationInfo>? {
      val entries = dictionary.getAttributeList("entry", Dictionary::class.java, null)
      // Entries missing a required key are dropped, so the list can be empty even when entries
      // exist.
      return entries?.mapNotNull { HostApplicationInfo.create(it) }
    }
  }
}
