package com.jetbrains.cidr.packagemanager.calling

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

/**
 * A vcpkg, git or file task: the block that runs it on a background indicator and the links that
 * run before it, after its success (the status has a result) and after its failure (the status has
 * a problem). [CallerEngineBackgroundTask.launchBackgroundEngineTask] runs it in the background.
 */
class TaskBuilder<R>(
  val project: Project,
  val title: String,
  val block: (ProgressIndicator) -> CallEngineStatus<R>,
) {
  /** Whether the background progress of the task can be cancelled. */
  var cancellable: Boolean = false

  private val onRun: MutableList<(ProgressIndicator) -> Unit> = mutableListOf()
  private val successfulChain: MutableList<CallEngineStatusContext.SuccessfulContext<R>.(R) -> Unit> =
    mutableListOf()
  private val failedChain: MutableList<CallEngineStatusContext.FailedContext.(CallEngineStatusContext.FailedContext) -> Unit> =
    mutableListOf()

  fun beforeRun(chainLink: (ProgressIndicator) -> Unit): TaskBuilder<R> {
    onRun.add(chainLink)
    return this
  }

  fun onSuccess(chainLink: CallEngineStatusContext.SuccessfulContext<R>.(R) -> Unit): TaskBuilder<R> {
    successfulChain.add(chainLink)
    return this
  }

  fun onFailure(chainLink: CallEngineStatusContext.FailedContext.(CallEngineStatusContext.FailedContext) -> Unit): TaskBuilder<R> {
    failedChain.add(chainLink)
    return this
  }

  /**
   * Runs the task on [indicator]: the before-run links, the block, then the success links when the
   * status has a result and the failure links when it has a problem. A cancelled indicator stops it
   * before the block and before the links.
   */
  operator fun invoke(indicator: ProgressIndicator) {
    onRun.forEach { it(indicator) }
    if (indicator.isCanceled) return
    val answer = block(indicator)
    if (indicator.isCanceled) return
    answer.result?.let { result ->
      val context = CallEngineStatusContext.SuccessfulContext<R>(project, result)
      successfulChain.forEach { link -> context.link(result) }
    }
    answer.problem?.let { problem ->
      val context = CallEngineStatusContext.FailedContext(project, problem, answer.executionId)
      failedChain.forEach { link -> context.link(context) }
    }
  }

  /**
   * The first step of building a task whose result type is given up front:
   * `TaskBuilderInfo.taskBuilder<List<String>>(project, title).task { indicator -> ... }`.
   */
  class TaskBuilderInfo<R>(val project: Project, val title: String) {
    fun task(block: (ProgressIndicator) -> CallEngineStatus<R>): TaskBuilder<R> = TaskBuilder(project, title, block)

    companion object {
      fun <R> taskBuilder(project: Project, title: String): TaskBuilderInfo<R> = TaskBuilderInfo(project, title)
    }
  }

  /** The first step of building a task whose result type follows from its block. */
  class UntypedTaskBuilderInfo(val project: Project, val title: String) {
    fun <R> task(block: (ProgressIndicator) -> CallEngineStatus<R>): TaskBuilder<R> = TaskBuilder(project, title, block)
  }

  companion object {
    fun taskBuilder(project: Project, title: String): UntypedTaskBuilderInfo = UntypedTaskBuilderInfo(project, title)
  }
}
