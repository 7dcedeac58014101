/*
 * Adds an action that deletes the stored Makefile project snapshot and then runs the shared
 * external-system refresh. Text and description are set on the template presentation and again on
 * every update.
 */
package com.jetbrains.cidr.cpp.makefile.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.AbstractExternalEntityData
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.ID
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileSnapshotSerializer
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectResolverPolicy
import com.jetbrains.cidr.external.system.actions.AbstractCidrExternalRefreshProjectAction

class MakefileCleanAndRefreshProjectAction : AbstractCidrExternalRefreshProjectAction() {
  /**
   * The base class sets no text, so the presentation text is set here.
   */
  init {
    templatePresentation.setText(MakefileBundle.message("clean.and.refresh.project.action.name"))
    templatePresentation.setDescription(MakefileBundle.message("clean.and.refresh.project.action.description"))
  }

  /**
   * The true flag goes only to the first resolve; a rerun uses the no-argument policy.
   */
  override val resolverPolicy: ProjectResolverPolicy get() = MkProjectResolverPolicy(true)
  override val rerunResolverPolicy: ProjectResolverPolicy get() = MkProjectResolverPolicy()

  override fun getSystemId(e: AnActionEvent): ProjectSystemId = ID

  override fun update(e: AnActionEvent) {
    // super.update runs first, so the icon, text and description set after it replace whatever the
    // base class put on the presentation.
    super.update(e)
    e.presentation.setIcon(AllIcons.Actions.ForceRefresh)
    e.presentation.setText(MakefileBundle.message("clean.and.refresh.project.action.name"))
    e.presentation.setDescription(MakefileBundle.message("clean.and.refresh.project.action.description"))
  }

  override fun perform(
    project: Project,
    projectSystemId: ProjectSystemId,
    externalData: AbstractExternalEntityData,
    e: AnActionEvent,
  ) {
    // Deletion finishes before super.perform is called, so the base refresh starts only after the
    // snapshot is gone.
    MakefileSnapshotSerializer().delete(project)
    super.perform(project, projectSystemId, externalData, e)
  }
}
