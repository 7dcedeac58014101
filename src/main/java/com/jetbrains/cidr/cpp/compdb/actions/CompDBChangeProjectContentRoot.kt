/*
 * Shows and enables the change-content-root action only when at least one workspace in the
 * action's context is a CompDBWorkspace; the action's behaviour itself comes from the base class.
 */
package com.jetbrains.cidr.cpp.compdb.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace
import com.jetbrains.cidr.project.CidrChangeProjectContentRootAction
import com.jetbrains.cidr.project.CidrProjectAction

class CompDBChangeProjectContentRoot : CidrChangeProjectContentRootAction() {
    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        val actionWorkspaces = CidrProjectAction.getActionWorkspaces(e)
        presentation.isEnabledAndVisible = actionWorkspaces.any { it is CompDBWorkspace }
    }
}
