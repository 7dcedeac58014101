/*
 * Runs a compile-one-file build. expandTask splits a multi-file ModuleFilesBuildTask into one task
 * per file, and executeTask passes each task to compile. compile rejects directories and files
 * that are neither source nor header, resolves a configuration and build file through the subclass
 * hook, checks them with acceptConfiguration and hands the build to doBuild. Each early exit
 * completes the promise with ABORTED, and on the doBuild path completing it is left to the
 * subclass. Configuration lookup runs in a read action, inside a cancellable modal progress when
 * called on the dispatch thread.
 */
package com.jetbrains.cidr.cpp.execution.build.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.task.ModuleFilesBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.intellij.task.impl.ModuleFilesBuildTaskImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.execution.CidrResolveConfigurationProvider
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * BUILD_CONFIGURATION is the subclass's own configuration type, produced by doGetConfiguration and
 * consumed by acceptConfiguration and doBuild.
 */
abstract class CLionCompileTaskRunner<BUILD_CONFIGURATION : Any> : CidrTaskRunner {

  /**
   * Leaves one task per file, since compile only reads the first file. For example, a task with
   * a.cpp and b.h becomes two tasks with the same module and incremental flag, and a task with no
   * files expands to an empty list.
   */
  override fun expandTask(task: ProjectTask): List<ProjectTask> = when (task) {
    is ModuleFilesBuildTask ->
      if (task.files.size == 1) listOf(task) else {
        val module = task.module
        val isIncrementalBuild = task.isIncrementalBuild
        task.files.map { ModuleFilesBuildTaskImpl(module, isIncrementalBuild, it) }
      }
    else -> {
      // Any other task type is logged as an error and dropped from the run.
      CPPLog.LOG.error("Unexpected task type: ${task.presentableName}")
      emptyList()
    }
  }

  @Throws(ExecutionException::class)
  override fun executeTask(project: Project, task: ProjectTask, sessionId: Any, context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
    CPPLog.LOG.assertTrue(task is ModuleFilesBuildTask)
    // The promise may already be completed when it is returned, because compile sets ABORTED
    // synchronously on its early exits.
    val promise = AsyncPromise<ProjectTaskRunner.Result>()
    compile(project, task as ModuleFilesBuildTask, promise, sessionId, context)
    return promise
  }

  @Throws(ExecutionException::class)
  fun compile(project: Project, task: ModuleFilesBuildTask, promise: AsyncPromise<ProjectTaskRunner.Result>, sessionId: Any, context: ProjectTaskContext) {
    // Only the first file is used, which relies on expandTask having split the task.
    val currentFile = task.files.firstOrNull()
    CPPLog.LOG.assertTrue(currentFile != null)
    currentFile!!

    val name = currentFile.name
    // A directory, or a file that is neither a source nor a header, aborts with an error
    // notification that is shown on the UI thread.
    if (currentFile.isDirectory || !(OCFileTypeHelpers.isSourceFile(name) || OCFileTypeHelpers.isHeaderFile(name))) {
      UIUtil.invokeLaterIfNeeded { showBuildNotification(project, MessageType.ERROR, CLionExecutionBundle.message("cpp.compileCurrentFile.error.message", name)) }
      promise.setResult(TaskRunnerResults.ABORTED)
      return
    }

    try {
      // A cancelled lookup comes back as null to null, which acceptConfiguration then receives.
      val (configuration, buildFile) = getConfiguration(project, currentFile)
      // A rejected configuration aborts the task, and the message names the build file or, when
      // that is null, the current file.
      if (!acceptConfiguration(buildFile, configuration)) {
        UIUtil.invokeLaterIfNeeded {
          showBuildNotification(project, MessageType.ERROR,
              CLionExecutionBundle.message("cpp.compileCurrentFile.noRulesError.message", (buildFile ?: currentFile).name))
        }
        promise.setResult(TaskRunnerResults.ABORTED)
        return
      }

      if (configuration is UserDataHolder) {
        // Stores the session id on the configuration under the execution manager's key, only when
        // the configuration can hold user data.
        configuration.putUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY, sessionId)
      }
      // Both values are asserted non-null here, so acceptConfiguration must return false whenever
      // either is null.
      doBuild(project, currentFile, buildFile!!, configuration!!, context, promise, taskName(project, currentFile), preBuildMessage(project, currentFile, buildFile))
    }
    catch (ex: ExecutionException) {
      // Execution failures abort the task and are reported through ExecutionUtil on the UI thread.
      promise.setResult(TaskRunnerResults.ABORTED)
      UIUtil.invokeLaterIfNeeded { ExecutionUtil.handleExecutionError(project, "Messages", task.presentableName, ex) }
    }
  }

  /**
   * Decides whether the resolved pair can be built, and it may receive nulls.
   */
  protected abstract fun acceptConfiguration(file: VirtualFile?, configuration: BUILD_CONFIGURATION?): Boolean
  protected abstract fun doGetConfiguration(project: Project, file: VirtualFile): Pair<BUILD_CONFIGURATION?, VirtualFile?>
  protected abstract fun doBuild(project: Project, currentFile: VirtualFile, buildFile: VirtualFile, configuration: BUILD_CONFIGURATION,
                        context: ProjectTaskContext, promise: AsyncPromise<ProjectTaskRunner.Result>, @NlsActions.ActionText taskName: String, preBuildMessage: String)
  protected abstract fun showBuildNotification(project: Project, messageType: MessageType, message: String)

  /**
   * Collects the roots that every registered resolve-configuration provider reports for the file.
   */
  protected fun findRoots(project: Project, file: VirtualFile) : Collection<VirtualFile> {
    return CidrResolveConfigurationProvider.EP_NAME.extensionList
      .flatMap { it.findRoots(project, file) }
  }

  // On the dispatch thread the configuration is resolved under a cancellable modal progress
  private fun getConfiguration(project: Project, file: VirtualFile): Pair<BUILD_CONFIGURATION?, VirtualFile?> {
    var result: Pair<BUILD_CONFIGURATION?, VirtualFile?> = null to null
    // Off the dispatch thread the lookup runs directly inside a read action, with no progress
    // dialog.
    if (!ApplicationManager.getApplication().isDispatchThread) {
      ApplicationManager.getApplication().runReadAction(Computable { result = doGetConfiguration(project, file) })
      return result
    }

    // The true flag makes the progress cancellable, and the call returns false when the user
    // cancels.
    val cancelled = !ProgressManager.getInstance().runProcessWithProgressSynchronously(
            Runnable {
              ApplicationManager.getApplication().runReadAction(Computable {
                result = doGetConfiguration(project, file)
              })
            },
            CLionExecutionBundle.message("cpp.compileCurrentFile.resolveProgress.title"),
            true,
            project)

    return when {
      // On cancellation any result already assigned is discarded.
      cancelled -> null to null
      else -> result
    }
  }

  companion object {
    private fun preBuildMessage(project: Project, currentFile: VirtualFile, buildFile: VirtualFile): String {
      // Uses a path relative to the project base directory, falling back to the absolute path when
      // the file is outside it.
      val relPath = VfsUtil.getRelativePath(buildFile, project.baseDir) ?: buildFile.path
      // When the current file is its own build file, the plain message is used; otherwise the
      // header message names both the build file and the current file.
      return when (currentFile) {
        buildFile -> CLionExecutionBundle.message("cpp.compileCurrentFile.preBuild.message", relPath)
        else -> {
          val relCurrentPath = VfsUtil.getRelativePath(currentFile, project.baseDir) ?: currentFile.path
          CLionExecutionBundle.message("cpp.compileCurrentFile.preHeaderBuild.message", relPath, relCurrentPath)
        }
      }
    }

    @NlsActions.ActionText
    private fun taskName(project: Project, currentFile: VirtualFile): String {
      val relCurrentPath = VfsUtil.getRelativePath(currentFile, project.baseDir) ?: currentFile.path
      return CLionExecutionBundle.message("cpp.compileCurrentFile.task.name", relCurrentPath)
    }

    /**
     * Merges the resolve configurations of the file's targets from every provider extension.
     */
    fun allBuildConfigurationsOfTargetsOfFile(rootFile: VirtualFile, project: Project): Collection<OCResolveConfiguration> =
        CidrResolveConfigurationProvider.EP_NAME.extensionList.flatMap { it.getAllResolveConfigurationsOfTargetsOfFile(rootFile, project) }
  }
}
