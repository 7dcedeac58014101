/*
 * Runs `make` through an injected runner and turns its standard and error output lines into
 * analysis messages sent to a caller-supplied channel. The secondary constructor builds a default
 * runner from a charset and a command-line factory, and wires the stage listener's output-parsing
 * listener into it. `analyze` starts the process and hands both output channels to a parser whose
 * lifetime is tied to the parent disposable. It turns parse failures into failure messages, then
 * awaits the exit code and reports any unexpected value. Each run goes through a single-thread
 * scope.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.encoding.EncodingManager
import com.jetbrains.cidr.cpp.makefile.io.MkCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwareCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerStage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalAnalysisFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeExecutionError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ProcessNotCreatedFailure
import com.jetbrains.cidr.cpp.makefile.util.concurrent.MkSingleThreadScope
import com.jetbrains.cidr.cpp.util.CPPAdvancedSettingsPropertiesProvider
import com.jetbrains.cidr.cpp.util.CPPPropertiesProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.nio.charset.Charset
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.ensureActive

/**
 * A [MakefileProjectAnalyzerStage] which consumes `make` output and emits analysis messages for the projects being analyzed.
 */
class MkMakeOutputParsingAnalyzer(
    private val resolverState: MakefileResolverState,
    stageListener: MakefilePipelineStageListener,
    private val parentDisposable: Disposable,
    private val pathMapper: MkPathMapper = MkEnvironmentAwarePathMapper.asPathMapper(resolverState),
    private val compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind,
    private val propertiesProvider: CPPPropertiesProvider = CPPAdvancedSettingsPropertiesProvider(),
    private val makeRunner: MkMakeRunner,
) : MakefileProjectAnalyzerStage {

    /**
     * Convenience constructor for callers without a custom runner: the charset defaults to the
     * IDE's console encoding and the command-line factory to one derived from the resolver state.
     */
    constructor(
        resolverState: MakefileResolverState,
        stageListener: MakefilePipelineStageListener,
        parentDisposable: Disposable,
        pathMapper: MkPathMapper = MkEnvironmentAwarePathMapper.asPathMapper(resolverState),
        compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind,
        propertiesProvider: CPPPropertiesProvider = CPPAdvancedSettingsPropertiesProvider(),
        defaultCharset: Charset = EncodingManager.getInstance().defaultConsoleEncoding,
        commandLineFactory: MkCommandLineFactory = MkEnvironmentAwareCommandLineFactory.asCommandLineFactory(resolverState),
    ) : this(
        resolverState,
        stageListener,
        parentDisposable,
        pathMapper,
        compilerResolver,
        propertiesProvider,
        MkDefaultMakeRunner(
            resolverState,
            stageListener::makeOutputParsingListener,
            defaultCharset,
            commandLineFactory,
            propertiesProvider,
        )
    )

    /**
     * Scope used to confine `analyze` to one thread; any message it reports is logged as an error
     * with no attached exception.
     */
    private val singleThreadScope = MkSingleThreadScope(javaClass.simpleName, "analyze") { message ->
        LOG.error(message, null as Throwable?)
    }

    override val type: MakefileProjectAnalyzerStage.Type
        get() = MakefileProjectAnalyzerStage.Type.MAKE_OUTPUT
    /**
     * Exposes the same listener that was passed in, so the pipeline sees the listener whose
     * output-parsing listener feeds the default runner.
     */
    override val listener = stageListener

    override suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>) {
        singleThreadScope.ensureSingleThread {
            // Start a `make` process and then consume its standard and error outputs line by line, converting into
            // semantic messages.
            val makeOutput = Channel<String>(Channel.UNLIMITED)
            // Both channels are unlimited, so the runner's sends never suspend waiting for the
            // parser to catch up.
            val makeError = Channel<String>(Channel.UNLIMITED)

            // Throws `CancellationException` if the job is already cancelled, so a cancelled
            // analysis never launches `make`.
            coroutineContext.ensureActive()
            val exitCodeAsync = makeRunner.runMakeAsync(makeOutput, makeError)
            // Checked again so that cancellation during process start stops the analysis before
            // any parsing begins.
            coroutineContext.ensureActive()

            val parser = MkProjectModelParser(resolverState, pathMapper, compilerResolver, propertiesProvider)
            // Ties the parser to the parent disposable, so it is disposed with the parent even if
            // parsing throws.
            Disposer.register(parentDisposable, parser)
            try {
                parser.parse(makeOutput, makeError, analyzerOutput)
            } catch (e: CancellationException) {
                // Rethrown first so cancellation is not caught by the generic branch below and
                // reported as a critical failure.
                throw e
            } catch (e: ProcessNotCreatedException) {
                // A process that could not be started gets its own message type; the exit code is
                // still awaited afterwards.
                analyzerOutput.send(ProcessNotCreatedFailure(e))
            } catch (e: Exception) {
                LOG.debug(e)
                // Falls back to `toString()` when the exception has no message, which yields at
                // least the exception's class name.
                val message = e.message ?: e.toString()
                analyzerOutput.send(CriticalAnalysisFailure(message, e))
            }

            // `make` has completed. Let's check its exit code, and report a failure if it was abnormal.
            val exitCode = exitCodeAsync.await()
            // This check runs after parsing on every non-cancelled path, so a run that already
            // sent a failure message can also get a `MakeExecutionError`; for example, an exit
            // code of 2 sends `MakeExecutionError(2)`.
            if (exitCode !in EXPECTED_EXIT_CODES) {
                analyzerOutput.send(MakeExecutionError(exitCode))
            }
        }
    }

    private companion object {
        private val LOG = Logger.getInstance(MkMakeOutputParsingAnalyzer::class.java)
        /**
         * Only the success code is expected; any other exit value is reported as an execution
         * error.
         */
        private val EXPECTED_EXIT_CODES = setOf(MkMakeExitCode.MAKE_SUCCESS.value)
    }
}
