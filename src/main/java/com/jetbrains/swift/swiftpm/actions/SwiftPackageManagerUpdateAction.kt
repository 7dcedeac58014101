/*
 * Update action for a Swift package project that hands the project to
 * StandaloneSwiftPackageProjectTasks.update; being DumbAware, it stays available while indexes are
 * being built.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle

class SwiftPackageManagerUpdateAction :
    SwiftPackageManagerAction(SwiftPackageManagerBundle.messagePointer("update")),
    DumbAware {

    override fun actionPerformed(project: Project, e: AnActionEvent) {
        StandaloneSwiftPackageProjectTasks.update(project)
    }
}
