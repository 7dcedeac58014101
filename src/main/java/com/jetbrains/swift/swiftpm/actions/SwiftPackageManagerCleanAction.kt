/*
 * Action that hands the clean task for the project to ProjectTaskManager; because it is DumbAware,
 * it stays usable while indexing.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskManager
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.execution.tasks.SwiftPackageManagerCleanTask

class SwiftPackageManagerCleanAction :
    SwiftPackageManagerAction(SwiftPackageManagerBundle.messagePointer("clean")),
    DumbAware {

    override fun actionPerformed(project: Project, e: AnActionEvent) {
        // Availability comes from the base class, so this runs only when a Swift package project
        // exists.
        ProjectTaskManager.getInstance(project).run(SwiftPackageManagerCleanTask(project))
    }
}
