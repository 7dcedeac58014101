/*
 * Quick-fix action that turns off a whole group of MISRA checks. The group is the check name with
 * its trailing rule number cut off. The C++ or C list is chosen by the name's prefix, and the
 * profile is committed by the base class.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.OCInspectionsBundle
import com.jetbrains.cidr.lang.inspections.MisraInspection

class DisableMisraGroupIntentionAction(
  val checkName: String
) : DisableMisraIntentionAction() {

  private val isCppCheck = checkName.startsWith("clion-misra-cpp")
  /**
   * Example: "clion-misra-c2012-10.4" matches "-10.4", so the group is "clion-misra-c2012". A name
   * with no dash followed by a digit yields an empty group.
   */
  private val myGroupName = getRuleNumber(checkName)?.let { checkName.substringBeforeLast("-$it") } ?: ""

  private fun getRuleNumber(checkName: String): String? {
    return Regex("-([0-9]+.*\$)").find(checkName)?.destructured?.match?.groupValues?.get(1)
  }

  override fun getText(): String =
    OCInspectionsBundle.message("inspection.disable.all.clangTidy.checks", StringUtil.wrapWithDoubleQuote("$myGroupName-*"))

  override fun isAvailable(project: Project, editor: Editor?, element: PsiElement): Boolean {
    // Hidden when no group could be derived, so the action is never offered with a bare "-*"
    // pattern.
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
