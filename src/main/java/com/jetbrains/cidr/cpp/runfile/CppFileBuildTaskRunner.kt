/*
 * Compiles a single source file as an IDE project task and reports the result in the build view.
 * executeTask saves open documents, gets a build configuration from the task, creates a toolchain
 * environment and starts a build progress. It stops early on environment problems or an
 * unsupported configuration. Otherwise runCompiler builds the compiler command line, runs it on
 * the environment's host machine and echoes the command and its output into the build view. Each
 * path sets the promise's result before executeTask returns, so callers receive an already settled
 * promise.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.build.BuildViewManager
import com.intellij.build.events.MessageEvent
import com.intellij.build.progress.BuildProgress
import com.intellij.build.progress.BuildProgressDescriptor
import com.intellij.execution.ExecutionException
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.build.issue.EnvironmentIssue
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.io.File

internal class CppFileBuildTaskRunner : CidrTaskRunner {
  companion object {
    /**
     * True only when a build configuration can be derived from the task; executeTask repeats the
     * same lookup and fails when it yields null.
     */
    fun canRun(projectTask: ProjectTask): Boolean = getBuildConfiguration(projectTask) != null

    /**
     * Shared failure exit: marks the build view entry failed and resolves the promise with
     * FAILURE, after which callers return at once.
     */
    private fun fail(buildProgress: BuildProgress<BuildProgressDescriptor>,
                     promise: AsyncPromise<ProjectTaskRunner.Result>) {
      buildProgress.fail()
      promise.setResult(TaskRunnerResults.FAILURE)
    }
  }

  override fun executeTask(project: Project,
                           task: ProjectTask,
                           sessionId: Any,
                           context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
    // Saving on the UI thread first means the compiler reads the editor's current content from
    // disk.
    invokeAndWaitIfNeeded {
      FileDocumentManager.getInstance().saveAllDocuments()
    }
    val promise = AsyncPromise<ProjectTaskRunner.Result>()
    val buildConfiguration = getBuildConfiguration(task)
    // No build progress is started yet, so this failure leaves nothing in the build view.
    if (buildConfiguration == null) {
      promise.setResult(TaskRunnerResults.FAILURE)
      return promise
    }
    val projectDir = project.baseDir.toNioPath().toFile()
    val buildProgress = BuildViewManager.createBuildProgress(project)
    val problems = EnvironmentProblems()
    // Environment creation records its trouble in problems, and a null result is handled in
    // runCompiler.
    val env = CPPToolchains.createCPPEnvironment(project, projectDir, buildConfiguration.toolchainName, problems,
                                                 true, null)
    val buildDirectory = File(buildConfiguration.calculateBuildDirectory())
    // Progress starts before the checks below so that their issues attach to a visible build, and
    // Any() gives each run a distinct id.
    buildProgress.start(CppFileBuildProgressDescriptor(
      Any(),
      buildConfiguration.name,
      buildDirectory,
      System.currentTimeMillis(),
      CLionRunFileBundle.message("build.event.title.compiling", buildConfiguration.sourceFile.name),
      project,
      env))
    // Each collected problem is shown as its own error before the build fails.
    if (problems.problems.isNotEmpty()) {
      problems.problems.forEach {
        buildProgress.buildIssue(EnvironmentIssue(it), MessageEvent.Kind.ERROR)
      }
      fail(buildProgress, promise)
      return promise
    }
    if (!buildConfiguration.isSupported) {
      buildProgress.buildIssue(RemoteToolchainIssue(buildConfiguration), MessageEvent.Kind.ERROR)
      fail(buildProgress, promise)
      return promise
    }
    try {
      runCompiler(project, env, buildConfiguration, buildDirectory, buildProgress, promise)
    }
    catch (e: ProcessCanceledException) {
      buildProgress.cancel()
      promise.setResult(TaskRunnerResults.ABORTED)
    }
    catch (e: Throwable) {
      Logger.getInstance(CppFileBuildTaskRunner::class.java).warn(e)
      fail(buildProgress, promise)
    }
    return promise
  }

  @Throws(ExecutionException::class)
  private fun runCompiler(project: Project,
                          env: CPPEnvironment?,
                          buildConfiguration: CppFileBuildConfiguration,
                          buildDirectory: File,
                          buildProgress: BuildProgress<BuildProgressDescriptor>,
                          promise: AsyncPromise<ProjectTaskRunner.Result>) {
    if (env == null) {
      fail(buildProgress, promise)
      return
    }
    val languageKind = OCFileTypeHelpers.getLanguageKind(buildConfiguration.sourceFile.name)
    val compilerFile = buildConfiguration.getCompilerFile(env, languageKind)
    val compilerKind = OCCompilerResolver.resolve(project, compilerFile.toPath(), env)

    // The source path, translated into the environment's form, goes first, followed by the raw
    // switches chosen for the resolved compiler kind.
    val commandLineOptions = mutableListOf<String>()
    commandLineOptions.add(env.toEnvPath(buildConfiguration.sourceFile.toString()))
    commandLineOptions.addAll(
      buildConfiguration.getSwitchBuilder(compilerKind, env).buildRaw()
    )
    try {
      val compilerCommandLine = CPPBuildUtil.buildCommandLine(
        env,
        compilerFile.toString(),
        buildDirectory.toPath(),
        commandLineOptions,
        buildConfiguration.isPassParentEnv,
        buildConfiguration.additionalEnvironment,
        false
      )
      env.prepare(compilerCommandLine, CidrToolEnvironment.PrepareFor.BUILD)
      // The full command line is echoed before the run, so it appears above the compiler's output.
      buildProgress.output(compilerCommandLine.commandLineString + System.lineSeparator(), true)
      // Runs synchronously with a timeout of 30000 and the global progress indicator, then writes
      // stdout with the true flag and stderr with false.
      val processOutput = env.hostMachine.runProcess(compilerCommandLine,
                                                     ProgressManager.getGlobalProgressIndicator(),
                                                     30000)
      buildProgress.output(processOutput.stdout, true)
      buildProgress.output(processOutput.stderr, false)
      // A timeout fails the build just as a nonzero exit code does.
      if (processOutput.exitCode != 0 || processOutput.isTimeout) {
        fail(buildProgress, promise)
        return
      }
      buildProgress.finish()
      promise.setResult(TaskRunnerResults.SUCCESS)
    }
    catch (e: ExecutionException) {
      buildProgress.message(CLionRunFileBundle.message("build.event.title.cannot.build", buildConfiguration.name), e.message ?: "",
                            MessageEvent.Kind.ERROR, null)
      // Rethrown so that executeTask logs it and fails the build.
      throw e
    }
  }
}
