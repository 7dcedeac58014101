package com.jetbrains.cidr.packagemanager.calling

import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly

/**
 * the engine that builds and runs [vcpkg] tasks
 */
class TaskBuilder<R>(
  val project: Project,
  val title: @NlsContexts.ProgressTitle String,
  block: ProgressIndicator.() -> CallResult<out R>,
) {

  /**
   * The unchecked cast is sound because CallResult is covariant and is only read here, never
   * written.
   */
  val block: ProgressIndicator.() -> CallResult<R> = block as ProgressIndicator.() -> CallResult<R>

  /**
   * Whether the background progress of the task can be cancelled.
   */
  private var cancellable: Boolean = false

  /**
   * Links run in insertion order on the background indicator before the block.
   */
  private val onRun: MutableList<ProgressIndicator.() -> Unit> = mutableListOf()
  private val successfulChain: MutableList<CallEngineStatusContext.SuccessfulContext<R>.() -> Unit> = mutableListOf()
  private val failedChain: MutableList<CallEngineStatusContext.FailedContext.() -> Unit> = mutableListOf()

  /**
   * By default an exception from the block is rethrown inside the background coroutine; setting
   * null silently swallows it.
   */
  private var exceptionCallback: (CallEngineStatusContext.ExceptionContext.() -> Unit)? =
    { throw exception }

  /**
   * Sets [cancellable] [true].
   *
   * By default, it is set [false].
   *
   * @return this builder
   */
  fun withStandardCancellability(): TaskBuilder<R> {
    cancellable = true
    return this
  }

  /**
   * Defines an [chainLink] of code that will be executed in case of a successful execution of [this]
   * @param chainLink the code block to execute upon successful [vcpkg] engine execution
   * @return this builder
   */
  fun onSuccess(chainLink: CallEngineStatusContext.SuccessfulContext<R>.() -> Unit): TaskBuilder<R> {
      successfulChain.add(chainLink)
      return this
    }

  /**
   * Defines an [chainLink] of code that will be executed in case of a failed execution of [this]
   * @param chainLink the code block to execute upon failed [vcpkg] engine execution
   * @return this builder
   */
  fun onFailure(chainLink: CallEngineStatusContext.FailedContext.() -> Unit): TaskBuilder<R> {
    failedChain.add(chainLink)
    return this
  }

  /**
   * Defines an [chainLink] of code that will be executed before the underlying [vcpkg] execution
   * @param chainLink the code block to execute before executing the [block]
   * @return this builder
   */
  fun beforeRun(chainLink: ProgressIndicator.() -> Unit): TaskBuilder<R> {
    onRun.add(chainLink)
    return this
  }

  /**
   * Defines an [chainLink] of code that will be executed in case of an exception in the [vcpkg] logic
   * @param chainLink the code block to execute upon an exception in the [vcpkg] logic
   * @return this builder
   * @see exceptionCallback
   */
  @TestOnly
  fun onException(chainLink: CallEngineStatusContext.ExceptionContext.() -> Unit): TaskBuilder<R> {
    // Replaces, not appends: only the last handler given is kept.
    exceptionCallback = chainLink
    return this
  }

  /**
   * Runs this [Task] in the background.
   */
  fun launchBackgroundEngineTask() {
    // Tasks are launched in the project service scope rather than the caller's, so they outlive
    // the caller.
    val scope = project.service<CoroutineScopeHolder>().scope

    scope.launch {
      withBackgroundProgress(project, title, cancellable) {
        // Bridges the coroutine progress to a ProgressIndicator, because the block and chain links
        // expect an indicator.
        coroutineToIndicator { invoke(it) }
      }
    }
  }

  /**
   * @suppress
   */
  operator fun invoke(indicator: ProgressIndicator) {
    // Cancellation is checked only after all beforeRun links have run, not between them.
    onRun.forEach { indicator.it() }
    // A cancelled task skips the block and every callback.
    if (indicator.isCanceled) return
    val answer = try {
      indicator.block()
    } catch (ex: Exception) {
      exceptionCallback?.invoke(CallEngineStatusContext.ExceptionContext(project, ex))
      // After an exception neither the success nor failure chain runs.
      return
    }
    // A cancellation during the block discards the result; no success or failure links run even if
    // it completed.
    if (indicator.isCanceled) return
    when (answer) {
      is CallResult.Success ->
        CallEngineStatusContext
          .SuccessfulContext(project, answer.result)
          .let { context -> successfulChain.forEach { context.it() } }

      is CallResult.Error ->
        CallEngineStatusContext
          .FailedContext(project, answer.problem, answer.executionId)
          .let { context -> failedChain.forEach { context.it() } }
    }
  }
}
