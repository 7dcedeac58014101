/*
 * Action that starts the background generate-xcodeproj run over every package root, then refreshes
 * those roots; it is shown whenever a Swift package project exists.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle

class SwiftPackageManagerGenerateXcodeprojAction :
    SwiftPackageManagerAction(SwiftPackageManagerBundle.messagePointer("generate.xcodeproj")),
    DumbAware {

    override fun actionPerformed(project: Project, e: AnActionEvent) {
        StandaloneSwiftPackageProjectTasks.generateXcodeproj(project)
    }
}
