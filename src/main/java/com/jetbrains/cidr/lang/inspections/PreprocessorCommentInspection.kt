/*
 * Ties the clang-tidy check "clion-preprocessor-comment" to an inspection whose display name comes
 * from the inspections bundle.
 */
package com.jetbrains.cidr.lang.inspections

import com.jetbrains.cidr.lang.OCInspectionsBundle

class PreprocessorCommentInspection : OurClangTidyInspection() {
  override fun getCheckName(): String = CHECK_NAME

  override fun getDisplayName(): String = OCInspectionsBundle.message("inspection.name.preprocessor.comment")

  companion object {
    const val CHECK_NAME: String = "clion-preprocessor-comment"
  }
}
