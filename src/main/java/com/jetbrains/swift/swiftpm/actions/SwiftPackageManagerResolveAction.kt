/*
 * Re-resolves the Swift package project from an action with a refresh icon, and it is allowed to
 * run while indexing is still in progress.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerConstants
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace

class SwiftPackageManagerResolveAction : SwiftPackageManagerAction(
    SwiftPackageManagerBundle.messagePointer("resolve"),
    AllIcons.Actions.Refresh
), DumbAware {
    override fun actionPerformed(project: Project, e: AnActionEvent) {
        // The project is refreshed only after the user confirms loading it as trusted for the
        // Swift Package Manager system; if the user declines, nothing happens.
        if (ExternalSystemUtil.confirmLoadingUntrustedProject(project, arrayOf(SwiftPackageManagerConstants.SYSTEM_ID))) {
            SwiftPackageManagerWorkspace.getInstance(project).refreshProject()
        }
    }
}
