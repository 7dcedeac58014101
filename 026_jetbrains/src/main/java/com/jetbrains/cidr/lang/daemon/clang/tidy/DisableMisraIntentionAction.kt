/*
 * Base for the MISRA disable quick-fixes. invoke opens the project inspection profile for
 * modification, looks up the MisraInspection tool, lets the subclass rewrite that inspection's
 * check lists, and commits the profile. The action is offered only while the current project
 * profile contains the MISRA inspection. Subclasses supply the display text, which also serves as
 * the family name.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.codeInspection.SuppressIntentionAction
import com.intellij.codeInspection.ex.InspectionProfileModifiableModel
import com.intellij.codeInspection.ex.InspectionToolWrapper
import com.intellij.codeInspection.ex.modifyAndCommitProjectProfile
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import com.intellij.psi.PsiElement
import com.intellij.util.Consumer
import com.jetbrains.cidr.lang.inspections.MisraInspection

import javax.swing.Icon

abstract class DisableMisraIntentionAction : SuppressIntentionAction(), Iconable {
  override fun invoke(project: Project, editor: Editor?, element: PsiElement) {
    // If the modifiable profile has no MISRA tool, the let block is skipped and the commit goes
    // ahead with no change.
    modifyAndCommitProjectProfile(project, Consumer { model: InspectionProfileModifiableModel ->
      model.getInspectionTool(MisraInspection.inspectionShortName, project)?.let { wrapper: InspectionToolWrapper<*, *> ->
        val inspection = wrapper.tool as MisraInspection
        modifyConfiguration(inspection)
      }
    })
  }

  protected abstract fun modifyConfiguration(inspection: MisraInspection)
  override fun isAvailable(project: Project, editor: Editor?, element: PsiElement): Boolean {
    val profileManager = ProjectInspectionProfileManager.getInstance(project)
    val currentProfile = profileManager.currentProfile

    // Availability depends only on the profile containing the tool; the editor and element are not
    // consulted.
    return currentProfile.getInspectionTool(MisraInspection.inspectionShortName, project) != null
  }

  override fun getIcon(flags: Int): Icon {
    return AllIcons.Actions.Cancel
  }

  override fun getFamilyName(): String {
    // Reusing the text as the family name gives each distinct check or group its own family.
    return text
  }

  abstract override fun getText(): String
}
