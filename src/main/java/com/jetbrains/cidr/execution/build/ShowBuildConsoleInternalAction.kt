/*
 * Opens a build console with no build running: the action text goes into a throwaway build
 * configuration and context, which the subclass's createConsole receives.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.execution.process.NopProcessHandler
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import java.util.function.Supplier

/**
 * Opens a build console with no build behind it; each build system creates its own console in
 * [createConsole].
 */
abstract class ShowBuildConsoleInternalAction(private val text: Supplier<String>) : DumbAwareAction(text) {
  override fun update(e: AnActionEvent) {
    // actionPerformed returns at once without a project, so the action is hidden then.
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val title = text.get()
    // The action text names the configuration and fills both string arguments of the context.
    val context = CidrBuild.BuildContext(project, object : CidrBuildConfiguration {
      override val name: String = title
    }, CidrBuildTaskType.BUILD, title, title)
    // The context gets a process handler with no process behind it, since no build is started.
    context.processHandler = NopProcessHandler()
    createConsole(project, context)
  }

  protected abstract fun createConsole(project: Project, buildContext: CidrBuild.BuildContext)
}
