/*
 * Runs the project-construction stage by launching the constructor implementation as a producer in
 * the parent resolver scope and relaying each message it emits to the caller's output channel.
 * While relaying, it sorts errors and critical failures into queues and hands errors, failures and
 * info messages to the stage listener as console text or build events. The listener hears of the
 * start before any work begins. It hears of the finish when this wrapper's job completes, with
 * success meaning no critical failure was seen.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.intellij.execution.process.ProcessOutputType
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectConstructor
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverScope
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.produceChannel
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.asBuildIssueEvent
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorAnalysisError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorInfoMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalConstructorAnalysisError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalConstructorFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileConstructorMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileStatusMessage

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

class MakefileProjectConstructorWrapper(
  private val resolverState: MakefileResolverState,
  private val stageListener: MakefilePipelineStageListener,
  private val parentScope: MakefileResolverScope,
  override val coroutineContext: CoroutineContext,
) : MakefileProjectConstructor {
  /**
   * These are concurrent queues because the completion handler that reads criticalFailures may run
   * on a different thread from the relay loop that fills it.
   */
  private val errors: Queue<ConstructorError> = ConcurrentLinkedQueue()
  private val criticalFailures: Queue<CriticalConstructorFailure> = ConcurrentLinkedQueue()

  override suspend fun construct(
    input: ReceiveChannel<MakefileAnalysisMessage>,
    output: SendChannel<MakefileConstructorMessage>,
  ) {
    stageListener.onStarted()
    // This needs a Job in the wrapper's context, or !! throws. The handler runs on normal
    // completion, failure or cancellation alike, so onFinished is reported even when construction
    // is cancelled.
    coroutineContext[Job]!!.invokeOnCompletion {
      stageListener.onFinished(criticalFailures.isEmpty())
    }
    val constructorChannel = parentScope.produceChannel(
      context = CoroutineName("project constructor"),
    ) { constructorOutput ->
      MakefileProjectConstructorImpl(
        resolverState,
        coroutineContext + SupervisorJob(
          parentScope.coroutineContext[Job]!!
        )
      ).construct(input, constructorOutput)
    }
    // The loop ends once the producer channel is closed.
    for (message in constructorChannel) {
      // Each message is forwarded before it is classified, so the downstream stage also receives
      // the analysis errors that are not reported here.
      output.send(message)
      // A when takes the first matching branch, so the two analysis-error types must stay above
      // ConstructorError; they pass through without being queued or reported.
      when (message) {
        is CriticalConstructorAnalysisError -> Unit
        is ConstructorAnalysisError -> Unit
        is CriticalConstructorFailure -> {
          criticalFailures.add(message)
          reportConstructorMessage(message)
        }

        is ConstructorError -> {
          errors.add(message)
          reportConstructorMessage(message)
        }

        is ConstructorInfoMessage -> {
          reportConstructorMessage(message)
        }
      }
      // The level check avoids building the message string when debug logging is off.
      if (MakefileLog.LOG.isDebugEnabled) {
        MakefileLog.LOG.debug("Makefile constructor message: $message")
      }
    }
  }

  private fun reportConstructorMessage(message: ConstructorError) {
    // Status messages reach the listener as stderr text, and every other message is turned into a
    // build issue event.
    if (message is MakefileStatusMessage) {
      stageListener.onOutput(message.message, ProcessOutputType.STDERR)
    } else {
      stageListener.onEvent((message as MakefileError).asBuildIssueEvent("MAKEFILE_REPLACE_ID"))
    }
  }
}
