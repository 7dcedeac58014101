/*
 * Supplies the suppress actions shown for one clang-tidy warning. The constructor flags decide
 * which of the two actions exist; the actions are built once and returned for every element. The
 * disable action edits the project inspection profile, finds the reporting tool by its inspection
 * id and switches the check off there.
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.codeInspection.SuppressIntentionAction
import com.intellij.codeInspection.SuppressableProblemGroup
import com.intellij.codeInspection.ex.modifyAndCommitProjectProfile
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.OCInspectionsBundle
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidySuppressIntentionAction

/**
 * The options of one clang-tidy warning: turning its check off in the inspection that reported it,
 * and a NOLINT comment on its line.
 */
class SimpleClangTidyProblemGroup(val file: PsiFile, val highlightRange: TextRange, val checkName: String,
                                  canDisableChecks: Boolean, canSuppress: Boolean,
                                  private val myInspectionId: String) : SuppressableProblemGroup {
  /**
   * With both flags false the array is empty and the warning offers no suppress action. With both
   * true, the disable action comes first.
   */
  private val mySuppressIntentionActions: Array<SuppressIntentionAction> = listOfNotNull(
    if (canDisableChecks) DisableCheckIntentionAction(checkName, myInspectionId) else null,
    if (canSuppress) ClangTidySuppressIntentionAction(checkName) else null).toTypedArray()

  override fun getSuppressActions(element: PsiElement?): Array<SuppressIntentionAction> = mySuppressIntentionActions

  override fun getProblemName(): String = myInspectionId

  private class DisableCheckIntentionAction(private val myCheckName: String, private val myInspectionId: String) : SuppressIntentionAction() {
    override fun getText(): String =
      OCInspectionsBundle.message("inspection.disable.clangTidy.check", StringUtil.wrapWithDoubleQuote(myCheckName))

    override fun getFamilyName(): String = text

    /**
     * Offered for any element, with or without an editor.
     */
    override fun isAvailable(project: Project, editor: Editor?, element: PsiElement): Boolean = true

    /**
     * The edit goes through modifyAndCommitProjectProfile, which commits the changed project
     * profile. If the id names no tool, or a tool that is not clang-tidy based, nothing is
     * disabled.
     */
    override fun invoke(project: Project, editor: Editor?, element: PsiElement) {
      modifyAndCommitProjectProfile(project) {
        (it.getInspectionTool(myInspectionId, project)?.tool as? ClangTidyInspectionBase)?.disableCheck(myCheckName)
      }
    }
  }
}
