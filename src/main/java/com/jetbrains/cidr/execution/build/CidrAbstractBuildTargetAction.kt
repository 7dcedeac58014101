/*
 * Base action that builds project elements through the project task manager, either incrementally
 * or as a full build depending on isIncrementalBuild. update shows the action for any open
 * project, enables it from the registered build configuration providers, and labels it from the
 * selected run configuration through buildText. actionPerformed collects the elements, builds a
 * task context and submits one build task for all of them.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.EditConfigurationsDialog
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectModelBuildableElement
import com.intellij.openapi.util.NlsActions
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskManager
import com.jetbrains.cidr.execution.CidrProjectTaskContextProvider

import javax.swing.Icon

import org.jetbrains.annotations.Nls

abstract class CidrAbstractBuildTargetAction(
  val isIncrementalBuild: Boolean,
  @NlsActions.ActionText title: String?,
  @NlsActions.ActionDescription description: String?,
  icon: Icon?
) : DumbAwareAction(title, description, icon) {

  override fun update(e: AnActionEvent) {
    val project = getEventProject(e)
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    e.presentation.isVisible = true
    e.presentation.isEnabled = isEnabled(project)

    // When no run configuration is selected this is null, so buildText must handle null.
    val configuration = RunManager.getInstance(project).selectedConfiguration?.configuration
    e.presentation.setText(buildText(configuration), false /* don't mnemonic */)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = getEventProject(e) ?: return
    val buildableElements = getBuildableElements(project)
    // An empty list means nothing is built, and getBuildableElements has already shown the
    // configurations dialog.
    if (buildableElements.isEmpty()) return

    val dataContext = e.dataContext
    val context = createContext(project, dataContext)

    val taskManager = ProjectTaskManager.getInstance(project)
    taskManager
      .run(
        context,
        taskManager.createBuildTask(isIncrementalBuild, *buildableElements.toTypedArray())
      )
  }

  /**
   * This is true if any provider has buildable configurations and, for a non-incremental build,
   * also has cleanable ones. For example, with isIncrementalBuild=false, a provider that has
   * buildable but no cleanable configurations leaves the action disabled.
   */
  protected open fun isEnabled(project: Project): Boolean =
    CidrBuildConfigurationProvider.EP_NAME.extensions().anyMatch {
      it.hasBuildableConfigurations(project)
          && (isIncrementalBuild || it.hasCleanableConfigurations(project))
    }

  protected open fun getBuildableElements(project: Project): List<ProjectModelBuildableElement> {
    // Only the first provider with buildable configurations supplies elements. If there is no such
    // provider, or it returns an empty list, the Edit Configurations dialog opens.
    val provider =
      CidrBuildConfigurationProvider.EP_NAME.extensionList.find {
        it.hasBuildableConfigurations(project)
      }
    return (provider?.getBuildableConfigurations(project) ?: emptyList()).also {
      if (it.isEmpty()) {
        EditConfigurationsDialog(project).show()
      }
    }
  }

  protected open fun createContext(
    project: Project,
    dataContext: DataContext
  ): ProjectTaskContext =
    CidrProjectTaskContextProvider.createContext(project, dataContext)

  @Nls
  protected abstract fun buildText(configuration: RunConfiguration?): String
}
