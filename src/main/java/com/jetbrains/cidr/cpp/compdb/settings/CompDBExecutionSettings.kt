/*
 * Holds the toolchain name and optional model context for one compilation-database run. default()
 * leaves both null.
 */
package com.jetbrains.cidr.cpp.compdb.settings

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.jetbrains.cidr.cpp.compdb.model.CompDBContext

data class CompDBExecutionSettings(val toolchainName: String?, val modelContext: CompDBContext? = null) :
    ExternalSystemExecutionSettings() {
  companion object {
    @JvmStatic
    fun default() =
        CompDBExecutionSettings(null)
  }
}
