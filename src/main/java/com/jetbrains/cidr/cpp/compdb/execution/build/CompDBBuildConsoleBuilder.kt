/*
 * Creates the console used for compile output. The builder adds a path filter rooted at baseDir
 * and creates a CompDBBuildConsoleView, whose own actions are shown as a vertical toolbar on the
 * left edge of its component.
 */
package com.jetbrains.cidr.cpp.compdb.execution.build

import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.console.CidrPathConsoleFilter
import java.awt.BorderLayout
import java.io.File

class CompDBBuildConsoleBuilder(
  project: Project,
  environment: CPPEnvironment,
  baseDir: File?) : TextConsoleBuilderImpl(project) {
  private val ACTION_PLACE = "CompDBBuildConsole"
  init {
    // baseDir may be null, and then the filter receives a null path.
    addFilter(CidrPathConsoleFilter(project, environment, baseDir?.toPath()))
  }
  override fun createConsole(): ConsoleView {
    val consoleView = CompDBBuildConsoleView(project, scope, isViewer, isUsePredefinedMessageFilter)
    val component = consoleView.getComponent()
    val toolbarActions = DefaultActionGroup()
    val actions = consoleView.createConsoleActions()
    toolbarActions.addAll(*actions)
    // Passing false makes the toolbar vertical, which fits its placement on the WEST side of the
    // component.
    val toolbar = ActionManager.getInstance().createActionToolbar(ACTION_PLACE, toolbarActions, false)
    component.add(toolbar.component, BorderLayout.WEST)
    return consoleView
  }
}
