/*
 * Declares the checks run on documentation JSON entries. The companion chooses one implementation
 * when it is initialized: the Xcode 12 helper for version 12 or later, and the Xcode 8 helper
 * otherwise.
 */
package com.jetbrains.cidr.documentation.search.candidates

import com.google.gson.JsonObject
import com.jetbrains.cidr.xcode.Xcode

interface XcodeDocumentationJsonCheckHelper {

  /**
   * Return true if there is any documentation in given json file
   */
  fun checkDescriptionNotEmpty(json: JsonObject): Boolean

  fun containerNameMatch(json: JsonObject, containerName: String?): Boolean

  fun extractParameterTypeNames(json: JsonObject, activePlatformName: String?): List<String>

  companion object {
    val instance: XcodeDocumentationJsonCheckHelper =
      when {
        // The version is read once, when the companion is initialized, so later version changes do
        // not switch the implementation.
        Xcode.getVersion().isOrGreaterThan(12) -> Xcode12DocumentationJsonCheckHelper()
        else -> Xcode8DocumentationJsonCheckHelper()
      }
  }
}
