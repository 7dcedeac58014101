package com.jetbrains.cidr.meson.toolwindow.tree

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskManager
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.intellij.task.impl.ProjectModelBuildTaskImpl
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.meson.execution.build.MesonBuildConfiguration
import com.jetbrains.cidr.meson.execution.build.MesonCustomCommandTaskRunner
import com.jetbrains.cidr.meson.fus.MesonToolwindowUsagesCollector
import com.jetbrains.cidr.meson.fus.MesonToolwindowUsagesCollector.ToolwindowAction
import com.jetbrains.cidr.meson.instance.MesonCommand
import org.jetbrains.annotations.Nls
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import java.nio.file.Path
import javax.swing.Icon

/**
 * A node of the Meson commands tree: its text, icon and description; [action], when there is one, runs on the
 * project when the node is activated.
 */
internal open class MesonCommandsTreeAction(
  val text: @Nls String,
  val icon: Icon,
  val description: @Nls String,
  val isEnabled: Boolean = true,
) {
  open val action: ((Project) -> Unit)? = null
}

/**
 * A node that runs [projectTask] through the project's task runners.
 */
internal class MesonCommandsTreeActionProjectTask(
  text: @Nls String,
  icon: Icon,
  description: @Nls String,
  isEnabled: Boolean = true,
  private val projectTask: ProjectTask,
  private val toolwindowAction: ToolwindowAction,
) : MesonCommandsTreeAction(text, icon, description, isEnabled) {
  override val action: (Project) -> Unit = { project ->
    MesonToolwindowUsagesCollector.ACTION_INVOKED.log(project, toolwindowAction)
    ProjectTaskManager.getInstance(project).run(ProjectTaskContext(), projectTask)
  }
}

/**
 * A node that runs meson [commands] one after another for [configuration], each as a build task named [taskName];
 * meson runs in [workingDir] when given, else in the build directory. A command that fails stops the ones after it.
 */
internal class MesonCommandsCustomRunCommand(
  text: @Nls String,
  icon: Icon,
  description: @Nls String,
  isEnabled: Boolean,
  private val configuration: MesonBuildConfiguration,
  private val toolwindowAction: ToolwindowAction,
  private val taskName: @Nls String,
  private val buildTaskType: CidrBuildTaskType?,
  private val progressTitle: @Nls String,
  private val taskDescription: @Nls String,
  private val workingDir: Path? = null,
  private vararg val commands: MesonCommand,
) : MesonCommandsTreeAction(text, icon, description, isEnabled) {
  override val action: (Project) -> Unit = { project ->
    MesonToolwindowUsagesCollector.ACTION_INVOKED.log(project, toolwindowAction)
    run(project)
  }

  fun run(project: Project): Promise<ProjectTaskRunner.Result> {
    val task = ProjectModelBuildTaskImpl(configuration, false)
    return commands.fold(Promises.resolvedPromise(TaskRunnerResults.SUCCESS)) { previous, command ->
      previous.thenAsync { result ->
        if (result.isAborted || result.hasErrors()) Promises.resolvedPromise(result)
        else MesonCustomCommandTaskRunner(configuration, command, taskName, buildTaskType, progressTitle, taskDescription, workingDir)
          .executeTask(project, task, Any(), ProjectTaskContext())
      }
    }
  }
}
