/*
 * Turns an extension dictionary into its id, platform family and the host applications listed
 * under its entry attributes. It returns null when the id, the platform family or the entry list
 * is missing.
 */
package com.jetbrains.cidr.execution.simulatorSupport

import com.jetbrains.cidr.xcode.Dictionary

import org.jetbrains.annotations.NonNls

/**
 * Describes an Xcode.IDEKit.ExtensionSentinelHostApplications extension.
 */
class SentinelHostApplicationXcodeExtension private constructor(
  val id: String,
  val platformFamily: String,
  val hostApplicationList: List<HostApplicationInfo>
) {
  companion object {
    /**
     * Constant inside Xcode ide kit.
     */
    @NonNls
    const val APP_EXTENSIONS_SENTINEL_HOST_APP_EP = "Xcode.IDEKit.ExtensionSentinelHostApplications"

    fun create(extensionDictionary: Dictionary): SentinelHostApplicationXcodeExtension? {
      val platformFamily = extensionDictionary.getString("platformFamily")
      val id = extensionDictionary.getString("id")
      val sentinelHostApplicationList = parseApplicationList(extensionDictionary)
      if (platformFamily == null || id == null || sentinelHostApplicationList == null) return null

      return SentinelHostApplicationXcodeExtension(id, platformFamily, sentinelHostApplicationList)
    }

    private fun parseApplicationList(dictionary: Dictionary): List<HostApplicationInfo>? {
      // A missing entry list rejects the whole extension, but bad entries are dropped one by one.
      // For example, three entries where one lacks a name give a list of two, and an empty list is
      // still accepted.
      val entries = dictionary.getAttributeList("entry", Dictionary::class.java, null) ?: return null
      return entries.mapNotNull { HostApplicationInfo.create(it) }
    }
  }
}
