/*
 * Runs a Makefile build task by launching make in the toolchain's environment and wiring its
 * output to a build console. Subclasses supply the per-task configuration, type, name, description
 * and progress title. executeTask creates the environment on the calling thread. Inside
 * CidrBuild.execute, a pooled thread then creates the process, sets up the console on the UI
 * thread and starts the process, in that order. Failures at either stage are recorded on the
 * shared BuildContext, whose result backs the returned promise.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.encoding.EncodingManager
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkEnvironmentAwareProcessEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.locators.MkEnvironmentBasedMakeLocator
import com.jetbrains.cidr.cpp.makefile.settings.MakefileProjectSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.execution.build.CidrBuildUtil
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner

import org.jetbrains.concurrency.Promise

abstract class MakefileBuildTaskRunner<T : ProjectTask> : CidrTaskRunner {
  /**
   * This is called separately for the context, the environment and the process, so all three
   * depend on it giving the same configuration for a given task.
   */
  abstract fun buildConfiguration(task: T): MakefileBuildConfiguration

  abstract fun taskType(task: T): CidrBuildTaskType

  abstract fun taskName(task: T): String

  abstract fun taskDescription(task: T): String

  @NlsContexts.ProgressTitle
  abstract fun taskProgressName(task: T): String

  @Suppress("UNCHECKED_CAST")
  override fun executeTask(project: Project, task: ProjectTask, sessionId: Any, context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
    val taskName = taskName(task as T)
    val buildContext = CidrBuild.BuildContext(project, buildConfiguration(task), taskType(task), taskName, taskProgressName(task))

    // If the environment fails, no process is created. The error is recorded on the context and
    // shown in the Messages tool window, and the promise is built from the context's current
    // result.
    val environment = try {
      createEnvironment(project, task)
    } catch (e: ExecutionException) {
      buildContext.error(e)
      ExecutionUtil.handleExecutionError(project, ToolWindowId.MESSAGES_WINDOW, taskName, e)
      return CidrBuildUtil.toPromise(buildContext.result)
    }

    val result = CidrBuild.execute(project, buildContext, environment.hostMachine) {
      // Process creation, console setup and start run on a pooled thread, not the caller's thread.
      ApplicationManager.getApplication().executeOnPooledThread {
        try {
          // processHandler must be set before createBuildConsole, which attaches listeners to it,
          // and before startProcess runs it.
          buildContext.processHandler = createBuildProcess(project, task, environment)
          createBuildConsole(project, task, sessionId, environment, buildContext)
          CidrBuild.startProcess(project, buildContext, emptyList())
        } catch (ex: ExecutionException) {
          buildContext.error(ex)
          ExecutionUtil.handleExecutionError(project, ToolWindowId.MESSAGES_WINDOW, taskName, ex)
        } catch (ex: Throwable) {
          buildContext.error(ex)
        }
      }
    }

    return CidrBuildUtil.toPromise(result)
  }

  private fun createEnvironment(project: Project, task: T): CPPEnvironment =
    MakefileWorkspace.getInstance(project).createEnvironment(buildConfiguration(task).toolchainName)

  private fun additionalSwitches(project: Project): List<String> {
    val settings = MakefileSettingsFacade(project)
    // The effective options string is split like a command line; for example, "-j4 -k" becomes the
    // two switches "-j4" and "-k".
    return ParametersListUtil.parse(settings.effectiveBuildOptions)
  }

  private fun createBuildProcess(project: Project, task: T, environment: CPPEnvironment): ProcessHandler {
    val buildConfiguration = buildConfiguration(task)

    val makeLocator = MkEnvironmentBasedMakeLocator(environment)
    // When the locator finds no make location, its default executable name is used instead.
    val makeExecutable = makeLocator.getMakeLocation() ?: makeLocator.defaultMakeExecutable

    val targets = buildConfiguration.makeTargets
    val makeSwitches = MakeSwitchBuilder.getInstance()
      .withSwitches(additionalSwitches(project))
      .withTargets(targets)

    // The command line is the executable first, followed by every argument the switch builder
    // produces, each wrapped as an MkParsedArg.
    val argv = mutableListOf<MkParsedArg>().also {
      it.add(MkParsedArg(makeExecutable))
      it.addAll(makeSwitches.build().asSequence().map(::MkParsedArg))
    }

    // Only the first linked project's settings are used. With no settings, the build directory is
    // ".", so make runs in the project path itself.
    val settings: MakefileProjectSettings? = MakefileUtil.linkedProjectSettings(project).firstOrNull()
    val buildDirectory = settings?.buildDirectory ?: "."
    val localProjectDirectory = MakefileWorkspace.getInstance(project).projectPath
    // A relative build directory resolves against the project path; for example, "build" under
    // project path P gives P/build. normalize removes "." and ".." segments.
    val localWorkDirectory = localProjectDirectory.resolve(buildDirectory).normalize()
    val usePty = CPPBuildUtil.usePty(environment)
    val defaultConsoleEncoding = EncodingManager.getInstance().defaultConsoleEncoding
    // The process environment is derived from the toolchain environment, the project directory and
    // the IDE's default console encoding.
    val provider = MkEnvironmentAwareProcessEnvironmentProvider.asProcessEnvironmentProvider(
      environment,
      localProjectDirectory,
      defaultConsoleEncoding)

    // MkEnvironmentAware is brought into scope to provide createProcess for argv, the work
    // directory and the pty choice.
    return with(MkEnvironmentAware) {
      provider.createProcess(
        argv,
        localWorkDirectory,
        true,
        usePty,
      )
    }
  }

  private fun createBuildConsole(
    project: Project,
    task: T,
    sessionId: Any,
    environment: CPPEnvironment,
    context: CidrBuild.BuildContext,
  ) {
    // invokeAndWait blocks the pooled thread until the console exists on the UI thread, so the
    // listeners below are attached after it.
    ApplicationManager.getApplication().invokeAndWait {
      val file = MakefileWorkspace.getInstance(project).projectPath.toFile()
      com.jetbrains.cidr.cpp.execution.build.createBuildConsole(
        project,
        environment,
        file,
        context.taskName,
        taskDescription(task),
        sessionId,
        context
      )
    }
    // This attaches a listener to the process handler that reports when the process terminates.
    ProcessTerminatedListener.attach(context.processHandler, project)

    if (MakefileLog.LOG.isDebugEnabled) {
      // The outer check skips adding the listener when debug logging is off at start. The inner
      // check repeats the test because the level can change before make exits.
      context.processHandler.addProcessListener(object : ProcessAdapter() {
        override fun processTerminated(event: ProcessEvent) {
          if (MakefileLog.LOG.isDebugEnabled) {
            MakefileLog.LOG.debug("Finished make with exit code =${event.exitCode}\ntaskName = ${taskName(task)}")
          }
        }
      })
    }
  }
}
