/*
 * Refresh action for compilation-database projects. It reports this plugin's system ID to the
 * shared external refresh logic, and it is visible only when the base visibility test passes and a
 * CompDBWorkspace is among the action's workspaces. Text and description come from the message
 * bundle; they are set on the template presentation at construction and again after each base
 * update.
 */
package com.jetbrains.cidr.cpp.compdb.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace
import com.jetbrains.cidr.cpp.compdb.ID
import com.jetbrains.cidr.external.system.actions.AbstractCidrExternalRefreshProjectAction
import com.jetbrains.cidr.project.CidrProjectAction

class CompDBRefreshProjectAction : AbstractCidrExternalRefreshProjectAction() {
    init {
        templatePresentation.text = CompDBBundle.message("refresh.project.action.name")
        templatePresentation.description = CompDBBundle.message("refresh.project.action.description")
    }

    override fun getSystemId(e: AnActionEvent): ProjectSystemId = ID

    override fun isVisible(e: AnActionEvent) = super.isVisible(e) && CidrProjectAction.getActionWorkspaces(e).any { it is CompDBWorkspace }

    override fun update(e: AnActionEvent) {
        // The base update runs first, and the text and description are set afterwards, so the
        // bundle strings are what the presentation shows once update returns.
        super.update(e)
        e.presentation.text = CompDBBundle.message("refresh.project.action.name")
        e.presentation.description = CompDBBundle.message("refresh.project.action.description")
    }
}
