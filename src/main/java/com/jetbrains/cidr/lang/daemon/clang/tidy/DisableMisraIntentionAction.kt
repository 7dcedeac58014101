/*
 * Shared base for the MISRA disable actions. It is offered only while the current project
 * inspection profile contains the MISRA inspection. When invoked, it lets the subclass edit that
 * inspection's settings inside modifyAndCommitProjectProfile, so the change is written back to the
 * project profile.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.codeInspection.SuppressIntentionAction
import com.intellij.codeInspection.ex.modifyAndCommitProjectProfile
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.inspections.MisraInspection

import javax.swing.Icon

abstract class DisableMisraIntentionAction : SuppressIntentionAction(), Iconable {

  override fun getIcon(flags: Int): Icon = AllIcons.Actions.Cancel

  override fun invoke(project: Project, editor: Editor?, element: PsiElement) {
    modifyAndCommitProjectProfile(project) {
      // If the profile has no MISRA tool, nothing is changed. The cast assumes the tool registered
      // under this short name is a MisraInspection.
      it.getInspectionTool(MisraInspection.inspectionShortName, project)?.let { toolWrapper ->
        val inspection = toolWrapper.tool as MisraInspection
        modifyConfiguration(inspection)
      }
    }
  }

  override fun isAvailable(project: Project, editor: Editor?, element: PsiElement): Boolean {
    val profileManager = ProjectInspectionProfileManager.getInstance(project)
    val currentProfile = profileManager.currentProfile
    return currentProfile.getInspectionTool(MisraInspection.inspectionShortName, project) != null
  }

  /**
   * The family name equals the display text, so actions for different checks or groups report
   * different family names.
   */
  override fun getFamilyName(): String = text

  abstract override fun getText(): String

  /**
   * Called inside the profile modification block. Implementations replace the C or C++ check list
   * of the given inspection.
   */
  protected abstract fun modifyConfiguration(inspection: MisraInspection)
}
