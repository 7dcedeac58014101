/*
 * Runs GNU make with the configured targets and switches on top of a fixed set of options. Make's
 * output and error lines go into two unbounded channels, and a project-model parser reads them and
 * sends analysis messages downstream. A `CompletableDeferred` for the exit code ties the process
 * to the coroutine: when it completes, both channels are closed. When it completes with a cause,
 * make's process tree is killed. Once parsing ends, the exit code is awaited, and any value other
 * than success is reported as a `MakeExecutionError`.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.encoding.EncodingManager
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.makefile.io.MkCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwareCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode
import com.jetbrains.cidr.cpp.makefile.project.resolver.runMake
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerStage
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkEnvironmentAwareMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners.captureOutput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners.logProcessOutputToFile
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners.logStartStop
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners.withOutputListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalAnalysisFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeExecutionError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ProcessNotCreatedFailure
import com.jetbrains.cidr.cpp.makefile.util.concurrent.MkSingleThreadScope
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import java.nio.charset.Charset
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.ensureActive
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.tool.MakeType

/**
 * Base GNU make switches (just-print, print-directory, keep-going). `doCreateHandler` copies this
 * builder before adding the configured switches.
 */
internal val DEFAULT_OUTPUT_ANALYZER_OPTIONS: MakeSwitchBuilder =
  MakeSwitchBuilder.getInstance(MakeType.GNU).withJustPrint().withPrintDirectory().withKeepGoing()


class MkMakeOutputParsingAnalyzer(
    internal val resolverState: MakefileResolverState,
    stageListener: MakefilePipelineStageListener,
    private val parentDisposable: Disposable,
    override val defaultCharset: Charset = EncodingManager.getInstance().defaultConsoleEncoding,
    private val pathMapper: MkPathMapper = MkEnvironmentAwarePathMapper.asPathMapper(resolverState),
    private val compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind = OCCompilerResolver.Companion::resolve,
    private val commandLineFactory: MkCommandLineFactory =
        MkEnvironmentAwareCommandLineFactory.asCommandLineFactory(resolverState)
) : MakefileProjectAnalyzerStage,
    MkMakeEnvironmentProvider by MkEnvironmentAwareMakeEnvironmentProvider.asMakeEnvironmentProvider(resolverState) {

  // Guards `analyze()` against concurrent entry; violations are passed to the handler, which logs
  // them as errors.
  private val singleThreadScope = MkSingleThreadScope(javaClass.simpleName, "analyze") { message ->
    LOG.error(message)
  }

  override val type: MakefileProjectAnalyzerStage.Type
    get() = MakefileProjectAnalyzerStage.Type.MAKE_OUTPUT

  override val listener: MakefilePipelineStageListener = stageListener

  override suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>) {
    // Reports when more than one thread enters analyze() at the same time.
    singleThreadScope.ensureSingleThread {
      // Unbounded, so the process listener's sends never suspend while the parser lags behind
      // make's output.
      val makeOutput = Channel<String>(Channel.UNLIMITED)
      val makeError = Channel<String>(Channel.UNLIMITED)

      coroutineContext.ensureActive()
      // Make is started before the parser exists; its lines wait in the channels until `parse()`
      // reads them.
      val exitCodeAsync = runMakeAsync(makeOutput, makeError)

      coroutineContext.ensureActive()

      // Registered with `parentDisposable`, so the parser's lifetime follows that disposable
      // rather than ending with this call.
      val parser = MkProjectModelParser(resolverState, pathMapper, compilerResolver).also {
        Disposer.register(parentDisposable, it)
      }

      try {
        parser.parse(makeOutput, makeError, analyzerOutput)
      } catch (ce: CancellationException) {
        throw ce
      } catch (e: ProcessNotCreatedException) {
        analyzerOutput.send(ProcessNotCreatedFailure(e))
      } catch (e: Exception) {
        LOG.debug(e)

        analyzerOutput.send(CriticalAnalysisFailure(e.message ?: e.toString(), e))
      }

      // Awaited even after a parse failure. If make could not be started, the value is
      // `MAKE_EXECUTABLE_NOT_FOUND`, so a `MakeExecutionError` follows the
      // `ProcessNotCreatedFailure`.
      val makeExitCode = exitCodeAsync.await()
      if (makeExitCode !in EXPECTED_EXIT_CODES) {
        analyzerOutput.send(MakeExecutionError(makeExitCode))
      }
    }
  }

  companion object {
    private val LOG = logger<MkMakeOutputParsingAnalyzer>()

    /**
     * Only success is expected; any other code, including `MAKE_EXECUTABLE_NOT_FOUND`, is
     * reported.
     */
    private val EXPECTED_EXIT_CODES = setOf(MkMakeExitCode.MAKE_SUCCESS.value)
  }

  private suspend fun runMakeAsync(
      makeOutput: SendChannel<String>,
      makeError: SendChannel<String>
  ): Deferred<Int> {
    // A child of the caller's `Job`, so cancelling the analysis completes it with a cause and
    // triggers the kill hook below.
    val exitCode = CompletableDeferred<Int>(coroutineContext[Job])

    val makeProcess: BaseProcessHandler<out Process>
    try {
      makeProcess = doCreateHandler()
    } catch (e: ProcessNotCreatedException) {
      // Closing with the cause makes the parser's reads fail with the same exception instead of
      // ending normally.
      makeOutput.close(e)
      makeError.close(e)

      // Already completed, so the caller's `await()` returns at once without any process.
      exitCode.complete(MkMakeExitCode.MAKE_EXECUTABLE_NOT_FOUND.value)
      return exitCode
    }

    // On any completion, both channels are closed so the parser's input ends. A non-null cause
    // means cancellation or failure, and then make's whole process tree is killed.
    exitCode.invokeOnCompletion { cause ->
      makeOutput.close(cause)
      makeError.close(cause)

      if (cause != null) {
        LOG.debug("${javaClass.simpleName}: Process tree killed: $cause")
        resolverState.environment.hostMachine.killProcessTree(makeProcess)
      }
    }
    // Checked once the kill hook is attached: the handler has already started make.
    coroutineContext.ensureActive()
    // The chain captures lines and the exit code, logs start and stop, forwards output to the
    // stage listener and logs output to a file. It is attached before `startNotify` so no event is
    // missed.
    makeProcess.addProcessListener(
        captureOutput(
            makeOutput = makeOutput,
            makeError = makeError,
            exitCode = exitCode
        ).logStartStop(
            commandLine = makeProcess.commandLine,
            clazz = this::class.java
        ).withOutputListener(
            this@MkMakeOutputParsingAnalyzer.listener::onOutput
        ).logProcessOutputToFile(
            defaultCharset
        )
    )

    makeProcess.startNotify()

    return exitCode
  }

  @Throws(ProcessNotCreatedException::class)
  private suspend fun doCreateHandler(): BaseProcessHandler<out Process> {
    // Split with shell-like quoting, e.g. `all "my target"` gives the two targets `all` and `my
    // target`.
    val buildTargets = ParametersListUtil.parse(resolverState.executionSettings.buildTarget)

    val options = DEFAULT_OUTPUT_ANALYZER_OPTIONS.copy()
        .withSwitches(ParametersListUtil.parse(resolverState.executionSettings.switches))
        .build()

    // Last cancellation check before make is launched.
    coroutineContext.ensureActive()
    return resolverState.runMake(
        buildTargets,
        options,
        makeEnvironment,
        defaultCharset,
        commandLineFactory
    )
  }
}
