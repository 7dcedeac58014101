/*
 * Shows the action only for a project whose Meson workspace is linked, and hands that workspace to
 * the shared content-root change.
 */
package com.jetbrains.cidr.meson.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.project.CidrChangeProjectContentRootAction

/**
 * Lets the user choose another content root for the linked Meson project.
 */
class MesonChangeProjectContentRoot : CidrChangeProjectContentRootAction() {
  override fun update(e: AnActionEvent) {
    // Without a project the result is null, which is not true, so the action is hidden.
    e.presentation.isEnabledAndVisible = e.project?.let { MesonWorkspace.getInstance(it).isLinked } == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    perform(project, MesonWorkspace.getInstance(project))
  }
}
