/*
 * Runs a make build as an IDE project task. Subclasses supply the build configuration, task type,
 * names and description, and executeTask hands a BuildContext to CidrBuild. CidrBuild's callback
 * does the slow work on a pooled thread in a fixed order: resolve the toolchain environment,
 * create the make process and store it in the context, attach the console and listeners, then
 * start the process. Failures at any of these steps are recorded on the context instead of being
 * thrown. The outcome reaches the caller through a promise that
 * CidrBuildUtil.handleProjectTaskResults fills.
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
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.NlsContexts
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwareCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkEnvironmentAwareMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuild.BuildContext
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.execution.build.CidrBuildUtil
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.jetbrains.annotations.Nls
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

internal abstract class MakefileBuildTaskRunner<T : ProjectTask> : CidrTaskRunner {
  abstract fun buildConfiguration(task: T): MakefileBuildConfiguration

  abstract fun taskType(task: T): CidrBuildTaskType

  abstract fun taskName(task: T): @Nls String

  abstract fun taskDescription(task: T): String

  abstract fun taskProgressName(task: T): @NlsContexts.ProgressTitle String

  override fun executeTask(project: Project,
                           task: ProjectTask,
                           sessionId: Any,
                           context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
    // T is erased at runtime, so this cast performs no check, and the subclass methods receive the
    // task exactly as given.
    val taskName = taskName(task as T)
    val buildContext = BuildContext(project, this.buildConfiguration(task), this.taskType(task), taskName, taskProgressName(task))
    val result = CidrBuild.execute(project, buildContext) {
      // Environment lookup and process creation run off the calling thread; createBuildConsole
      // switches to the UI thread on its own.
      ApplicationManager.getApplication().executeOnPooledThread {
        try {
          val environment = this.createEnvironment(task)
          // The handler must be stored before createBuildConsole and startProcess run, because
          // both read context.processHandler.
          buildContext.processHandler = this.createBuildProcess(project, task, environment)
          this.createBuildConsole(project, task, sessionId, environment, buildContext)
          CidrBuild.startProcess(project, buildContext, emptyList())
        } catch (ex: ExecutionException) {
          buildContext.error(ex)
          // An ExecutionException is also reported to the user as an execution error under the
          // task name, while any other throwable is only recorded on the context.
          ExecutionUtil.handleExecutionError(project, "Messages", taskName, ex)
        } catch (ex: Throwable) {
          buildContext.error(ex)
        }
      }
    }
    val promise = AsyncPromise<ProjectTaskRunner.Result>()
    // Bridges the build result into the promise returned here, so the caller completes when the
    // build does, not when this method returns.
    CidrBuildUtil.handleProjectTaskResults(result, promise)
    return promise
  }

  protected fun createEnvironment(task: T): CPPEnvironment {
    val toolchainName = this.buildConfiguration(task).toolchainName
    // The toolchain lookup runs inside a read action, and any reported environment problem becomes
    // an ExecutionException that executeTask catches and reports.
    return ApplicationManager.getApplication().runReadAction(Computable<CPPEnvironment?> {
      val problems = EnvironmentProblems()
      val environment = CPPToolchains.createCPPEnvironment(null, null, toolchainName, problems, false, null)
      if (problems.hasProblems()) {
        // throwAsExecutionException() throws, so the null is never returned
        problems.throwAsExecutionException()
        null
      } else {
        environment
      }
    })!!
  }

  private fun additionalSwitches(project: Project): List<String> {
    // The settings string is split like a command line, so quoted parts stay one argument; for
    // example, -j4 "CFLAGS=-O2 -g" yields two switches.
    return ParametersListUtil.parse(MakefileSettingsFacade(project).effectiveBuildOptions)
  }

  protected fun createBuildProcess(project: Project, task: T, environment: CPPEnvironment): ProcessHandler {
    val buildConfiguration = this.buildConfiguration(task)
    // Falls back to the bare name "make" when the environment reports no make executable.
    val makePath = environment.make?.executablePath ?: "make"
    val makeSwitches = MakeSwitchBuilder.getInstance().withSwitches(this.additionalSwitches(project)).withTargets(buildConfiguration.makeTargets)
    val workingDir = MakefileWorkspace.getInstance(project).projectPath!!
    val usePty = CPPBuildUtil.usePty(environment)
    // The environment is wrapped in an anonymous MkEnvironmentAware so the factory can build the
    // command. It runs in the workspace project path, with make's environment variables taken from
    // the same toolchain.
    val commandLine = MkEnvironmentAwareCommandLineFactory.asCommandLineFactory(environment.let { env -> object : MkEnvironmentAware { override val environment = env } }).
        buildCommandLine(MkParsedArg(makePath), workingDir, makeSwitches.build().map { MkParsedArg(it) }, with(MkEnvironmentAwareMakeEnvironmentProvider) { environment.asMakeEnvironmentProvider() }.makeEnvironment, usePty)
    CPPBuildUtil.setAdditionalBuildEnvironment(commandLine)
    MakefileLog.LOG.info("Starting make: " + commandLine.commandLineString)
    // The same usePty value goes to both the command line and process creation, so the two agree
    // on terminal handling.
    return environment.hostMachine.createProcess(commandLine, true, usePty, true, true)
  }

  protected fun createBuildConsole(project: Project,
                                   task: T,
                                   sessionId: Any,
                                   environment: CPPEnvironment,
                                   context: BuildContext) {
    // This pooled thread blocks until the UI thread has created the console, so output has a place
    // to go before the process starts.
    ApplicationManager.getApplication().invokeAndWait {
      com.jetbrains.cidr.cpp.execution.build.createBuildConsole(project, environment,
                                                                MakefileWorkspace.getInstance(project).projectPath.toFile(),
                                                                context.taskName, this@MakefileBuildTaskRunner.taskDescription(task), sessionId, context)
    }
    // Listeners are attached before startProcess is called, so no termination event is missed.
    ProcessTerminatedListener.attach(context.processHandler, project)
    // The exit-code listener is added only if debug logging is on at the time the console is set
    // up.
    if (MakefileLog.LOG.isDebugEnabled) {
      context.processHandler.addProcessListener(object : ProcessAdapter() {
        override fun processTerminated(event: ProcessEvent) {
          MakefileLog.LOG.debug("Finished make with exit code =" + event.exitCode + '\n' + "taskName = " + this@MakefileBuildTaskRunner.taskName(task))
        }
      })
    }
  }
}
