package com.jetbrains.cidr.lang.inspections

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCInspectionsBundle

/**
 * The MISRA inspection: the product's own clang-tidy checks "clion-misra-c2012-*" (C) and
 * "clion-misra-cpp2008-*" (C++), each set kept as a clang-tidy check list.
 */
class MisraInspection : ClangTidyInspectionBase() {
  @JvmField
  var myMisraCChecks: String = "clion-misra-c2012-*"

  @JvmField
  var myMisraCPPChecks: String = "clion-misra-cpp2008-*"

  override fun getDisplayName(): String = OCInspectionsBundle.message("inspection.misra.name")

  override fun getMessage(clangTidyMessage: String, batch: Boolean): String =
    if (batch) clangTidyMessage else OCInspectionsBundle.message("inspection.misra.message", clangTidyMessage)

  /**
   * The MISRA checks are switched in this inspection's lists, not by a clang-tidy configuration file.
   */
  override fun canBeDisabledByClangTidyCheckName(file: VirtualFile, project: Project): Boolean = false

  override fun getSuppressName(clangTidyCheckName: String): String = clangTidyCheckName

  /**
   * Both check lists as one clang-tidy check list, the C checks first.
   */
  fun getAllMisraChecks(): String = StringUtil.join(listOf(myMisraCChecks, myMisraCPPChecks).filter { it.isNotBlank() }, ",")

  companion object {
    val inspectionShortName: String
      get() = MisraInspection().shortName
  }
}
