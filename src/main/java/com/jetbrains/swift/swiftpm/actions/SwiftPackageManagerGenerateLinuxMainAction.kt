/*
 * Action that runs the generate-Linux-main project task. It is shown only on macOS with a Swift
 * package project, and enabled only when the main manifest has a test target.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.task.ProjectTaskManager
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.execution.tasks.SwiftPackageManagerGenerateLinuxMainTask

class SwiftPackageManagerGenerateLinuxMainAction :
    SwiftPackageManagerAction(SwiftPackageManagerBundle.messagePointer("generate.linux.main")),
    DumbAware {

    /**
     * On any OS other than macOS, the base update hides the action entirely.
     */
    override fun isAvailable(project: Project) = super.isAvailable(project) && SystemInfo.isMac
    override fun update(e: AnActionEvent) {
      super.update(e)
      // A hidden action means the base check already failed, which includes a missing project, so
      // the assertion below holds only after this return.
      if (!e.presentation.isVisible) return
      val project: Project = e.project!!
      val swiftPackageProjectDescription = SwiftPackageManagerWorkspace.getInstance(project).state
      // Enabled only when the main manifest declares at least one test target
      e.presentation.isEnabled = swiftPackageProjectDescription?.mainManifest?.targets?.any { it.isTest } == true
    }

    override fun actionPerformed(project: Project, e: AnActionEvent) {
        ProjectTaskManager.getInstance(project).run(SwiftPackageManagerGenerateLinuxMainTask(project))
    }
}
