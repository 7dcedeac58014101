/*
 * Runs a Meson command as an IDE build task; subclasses supply the command and the task's name,
 * type, progress title and description. executeTask gets the command, builds a CidrBuild context,
 * then creates the toolchain environment from the workspace. If that fails, the error is stored in
 * the context and its result is returned without starting a process. Otherwise CidrBuild.execute
 * runs a block that creates the process handler, stores it in the context, opens a build console
 * on the UI thread and starts the process. The execution result becomes the promise the task
 * framework expects.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.execution.ExecutionException
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.jetbrains.cidr.cpp.execution.build.createBuildConsole
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.execution.build.CidrBuildUtil
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.meson.instance.MesonCommand
import com.jetbrains.cidr.meson.instance.MesonRunner
import com.jetbrains.cidr.meson.instance.createProcessHandler
import org.jetbrains.concurrency.Promise
import java.nio.file.Path

/**
 * Run Meson
 */
abstract class MesonAbstractProjectTaskRunner<T : MesonBuildConfiguration>(val buildConfiguration: T) : CidrTaskRunner {
  /**
   * Defaults to the configuration's build directory; subclasses may override it.
   */
  protected open val workingDir: Path = buildConfiguration.buildDir

  protected abstract val taskName: String

  protected abstract val buildTaskType: CidrBuildTaskType?

  protected abstract val progressTitle: String

  protected abstract val taskDescription: String

  protected abstract fun getCommand(project: Project): MesonCommand

  override fun executeTask(project: Project,
                           task: ProjectTask,
                           sessionId: Any,
                           context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
    val command = getCommand(project)

    LOG.info("Starting the task $taskName, command = $command, buildConfiguration = $buildConfiguration")
    val buildContext = CidrBuild.BuildContext(project, buildConfiguration, buildTaskType, taskName, progressTitle)

    // Environment creation can throw ExecutionException, which is why it runs before any process
    // is set up.
    val environment = try {
      MesonWorkspace.getInstance(project).createEnvironment(buildConfiguration.toolchainName)
    } catch (e: ExecutionException) {
      buildContext.error(e)
      ExecutionUtil.handleExecutionError(project, "Messages", taskName, e)
      LOG.warn("Can't create environment for project: $project, with task = $taskName, buildConfiguration = $buildConfiguration")
      return CidrBuildUtil.toPromise(buildContext.result)
    }

    val result: ExecutionResult<CidrBuildResult> = CidrBuild.execute(project, buildContext, environment.hostMachine) {
      try {
        val parameters = MesonRunner.Parameters(project, environment, workingDir, buildConfiguration.mesonExecutable, command)
        val processHandler = parameters.createProcessHandler()
        // Stored before console creation and startProcess, which both take the build context.
        buildContext.processHandler = processHandler
        // invokeAndWait blocks until the console exists, so output from the process started next
        // has somewhere to go.
        ApplicationManager.getApplication().invokeAndWait {
          createBuildConsole(project, environment, workingDir.toFile(), taskName, taskDescription, sessionId, buildContext)
        }
        CidrBuild.startProcess(project, buildContext, listOf(workingDir.toFile()))
      }
      catch (e: ExecutionException) {
        buildContext.error(e)
        ExecutionUtil.handleExecutionError(project, "Messages", taskName, e)
      }
      catch (e: Exception) {
        buildContext.error(e)
      }
      // Logged after both success and failure.
      LOG.info("Finish execute task with name = $taskName, command = $command, configuration = $buildConfiguration")
    }
    return CidrBuildUtil.toPromise(result)
  }
}
