/*
 * Quick-fix that turns off every check in the MISRA group a check belongs to, with the group found
 * by cutting the rule-number suffix off the check name.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.OCInspectionsBundle
import com.jetbrains.cidr.lang.inspections.MisraInspection

class DisableMisraGroupIntentionAction(val checkName: String) : DisableMisraIntentionAction() {
  private val isCppCheck: Boolean = checkName.startsWith("clion-misra-cpp")
  /**
   * For "clion-misra-cpp2008-5-0-1" the rule number is "5-0-1" and the group is
   * "clion-misra-cpp2008"; a name with no hyphen followed by a digit gives an empty group.
   */
  private val myGroupName: String =
    getRuleNumber(checkName)?.let { checkName.substringBeforeLast("-$it") }.orEmpty()

  private fun getRuleNumber(checkName: String): String? {
    // The first hyphen followed by a digit starts the match, and .*$ runs it to the end, so the
    // captured group is always a suffix that substringBeforeLast can strip exactly.
    val regex = """-([0-9]+.*$)"""
    return Regex(regex).find(checkName)?.destructured?.component1()
  }

  override fun getText(): String {
    return OCInspectionsBundle.message("inspection.disable.all.clangTidy.checks", StringUtil.wrapWithDoubleQuote("$myGroupName-*"))
  }

  override fun isAvailable(project: Project, editor: Editor?, element: PsiElement): Boolean {
    // An empty group name hides this action instead of offering to disable "-*".
    return super.isAvailable(project, editor, element) && StringUtil.isNotEmpty(myGroupName)
  }

  override fun modifyConfiguration(inspection: MisraInspection) {
    if (isCppCheck) {
      inspection.myMisraCPPChecks = ClangTidyUtil.disableGroup(inspection.myMisraCPPChecks, myGroupName)
    } else {
      inspection.myMisraCChecks = ClangTidyUtil.disableGroup(inspection.myMisraCChecks, myGroupName)
    }
  }

}
