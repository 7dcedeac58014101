/*
 * Declares a clang-tidy based inspection with a fixed check name and a localized display name; it
 * is enabled by default except on Windows.
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.lang.OCInspectionsBundle

class UnconstrainedVariableTypeInspection : OurClangTidyInspection() {
  override fun getCheckName(): String = CHECK_NAME

  override fun getDisplayName(): String = OCInspectionsBundle.message("inspection.name.unconstrained.variable.type")

  companion object {
    const val CHECK_NAME: String = "clion-unconstrained-variable-type"
  }

  /**
   * The platform flag is read on each call.
   */
  override fun isEnabledByDefault(): Boolean = !SystemInfo.isWindows
}
