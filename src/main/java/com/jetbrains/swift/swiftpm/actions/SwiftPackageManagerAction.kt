/*
 * Base for Swift package actions. update shows and enables an action only when the event has a
 * project and isAvailable accepts it. The event-only actionPerformed forwards that project to the
 * subclass's two-argument overload.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsActions
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import java.util.function.Supplier
import javax.swing.Icon

abstract class SwiftPackageManagerAction(@NlsActions.ActionText dynamicName: Supplier<String>,
                                         icon: Icon? = null) : AnAction(dynamicName, Presentation.NULL_STRING, icon) {

    override fun update(e: AnActionEvent) {
        super.update(e)
        e.project.apply {
            e.presentation.isEnabledAndVisible = this != null && isAvailable(this)
        }
    }

    /**
     * By default this is true when the workspace reports a Swift package project, and subclasses
     * narrow it.
     */
    open fun isAvailable(project: Project): Boolean {
        return SwiftPackageManagerWorkspace.getInstance(project).hasSwiftPackageProject()
    }

    abstract fun actionPerformed(project: Project, e: AnActionEvent)

    override fun actionPerformed(e: AnActionEvent) {
        // The non-null assertion relies on update having hidden the action when no project exists.
        actionPerformed(e.project!!, e)
    }
}
