/*
 * Ties the clang-tidy check "clion-empty-declaration-or-statement" to an inspection whose display
 * name comes from the inspections bundle.
 */
package com.jetbrains.cidr.lang.inspections

import com.jetbrains.cidr.lang.OCInspectionsBundle

class EmptyDeclOrStmtInspection : OurClangTidyInspection() {
  override fun getCheckName(): String = CHECK_NAME

  override fun getDisplayName(): String = OCInspectionsBundle.message("inspection.name.empty.decl.or.stmt")

  companion object {
    const val CHECK_NAME: String = "clion-empty-declaration-or-statement"
  }
}
