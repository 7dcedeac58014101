/*
 * Runs make against the project directory to extract build targets and streams what it finds into
 * the analyzer channel. analyze wires a MakeProcessListener into a content reader, wraps that
 * reader in a target provider and reads targets with the user's make switches. Problems reported
 * through the error callbacks are sent at once while reading is still going on. After reading,
 * explicit targets are sent first, then implicit ones. Accumulated errors follow only when the
 * result is not successful. Cancellation is checked before make is started and again after it
 * returns.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets

import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerStage
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeInput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionFlags
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.isSuccessful
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.contentReaders.MkDefaultMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.providers.MkDefaultMakefileTargetProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.BuildTarget
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeExecutionError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.TargetsAnalyzerError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.UnexpectedStderr
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.UnexpectedStdout
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.NonNls

class MkMakefileTargetAnalyzer(
  private val resolverState: MakefileResolverState,
  private val stageListener: MakefilePipelineStageListener
) : MakefileProjectAnalyzerStage {

  override val type: MakefileProjectAnalyzerStage.Type = MakefileProjectAnalyzerStage.Type.BUILD_TARGETS

  override val listener: MakefilePipelineStageListener
    get() = stageListener

  override suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>) {
    // Checking here avoids starting a make process for a coroutine that is already cancelled.
    coroutineContext.ensureActive()
    val makeProcessListener = MakeProcessListener(this)
    val contentReader = MkDefaultMakefileContentReader(resolverState.environment, contentReaderFunction = ContentReaderFunction(makeProcessListener))
    val provider = MkDefaultMakefileTargetProvider(contentReader)
    val makeInput: MkMakeInput = MkMakeInput.MakefileDirectory(resolverState.projectPath)
    // The error callbacks are not suspending, so messages are forwarded to the channel blocking
    val errorHandler = object : MkTargetExtractionErrorHandler {
      override fun onUnexpectedStdout(accumulatingErrorHandler: MkErrorHandler, line: String) {
        runBlocking {
          analyzerOutput.send(UnexpectedStdout(line))
        }
        // After forwarding the line, the default handling still runs, so accumulatingErrorHandler
        // gets the line as well.
        super.onUnexpectedStdout(accumulatingErrorHandler, line)
      }

      override fun onUnexpectedStderr(accumulatingErrorHandler: MkErrorHandler, line: String) {
        runBlocking {
          analyzerOutput.send(UnexpectedStderr(line))
        }
        super.onUnexpectedStderr(accumulatingErrorHandler, line)
      }

      override fun onUnexpectedExitCode(accumulatingErrorHandler: MkErrorHandler, exitCode: Int) {
        runBlocking {
          analyzerOutput.send(MakeExecutionError(exitCode))
        }
        super.onUnexpectedExitCode(accumulatingErrorHandler, exitCode)
      }
    }
    // The switches string is split with shell-like quoting, so "-j4 \"FOO=a b\"" becomes the two
    // arguments -j4 and FOO=a b; only switches are replaced in the default flags.
    val flags = MkTargetExtractionFlags.DEFAULT_FLAGS.copy(switches = ParametersListUtil.parse(resolverState.executionSettings.switches))
    // This call does not suspend, and the error callbacks above fire on this thread while it runs.
    val extractTargetsResult = provider.readTargets(makeInput, flags, errorHandler)
    // If cancellation arrived during the read, nothing from the result is sent.
    coroutineContext.ensureActive()
    // Explicit targets keep their phony flag and pass false as the last flag.
    extractTargetsResult.targets.forEach { target ->
      analyzerOutput.send(BuildTarget(target.name, target.isPhony, false))
    }
    // Implicit targets always pass false then true, so they are never sent as phony.
    extractTargetsResult.implicitTargets.forEach { target ->
      analyzerOutput.send(BuildTarget(target.name, false, true))
    }
    // Targets are sent whether or not the extraction succeeded; only the accumulated errors depend
    // on this check.
    if (extractTargetsResult.isSuccessful) {
      return
    }
    extractTargetsResult.errors
      .forEach { analyzerOutput.send(TargetsAnalyzerError(it)) }
  }

  /**
   * The getter only marks the inherited default name as non-localizable.
   */
  @get:NonNls
  override val name: String
    get() = super.name
}
