/*
 * Enables the content root change action only when one of the action's workspaces is Xcode
 * metadata, and shows it only when that metadata has an effective content root.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.cidr.project.CidrChangeProjectContentRootAction
import com.jetbrains.cidr.project.CidrProjectAction

class XcodeChangeProjectContentRootAction : CidrChangeProjectContentRootAction() {
  override fun update(e: AnActionEvent) {
    val workspace = CidrProjectAction.getActionWorkspaces(e).firstNotNullOfOrNull { it as? XcodeMetaData }
    e.presentation.isEnabled = workspace != null
    e.presentation.isVisible = workspace?.effectiveContentRoot != null
  }
}
