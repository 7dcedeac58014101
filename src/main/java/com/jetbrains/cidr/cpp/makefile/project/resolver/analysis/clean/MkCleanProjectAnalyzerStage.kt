/*
 * Runs make with the project's clean targets as one stage of the Makefile analysis pipeline and
 * reports abnormal exits. analyze starts the process through runCleanAsync, which builds the
 * handler via doCreateHandler. It returns a deferred exit code tied to the calling coroutine's
 * Job, so cancelling that coroutine kills the make process tree. Process output is streamed to the
 * stage listener as it arrives. The companion's shouldClean decides beforehand whether the project
 * is cleaned, possibly asking the user through MkCleanConfirmDialog.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.clean

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.encoding.EncodingManager
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.io.MkCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwareCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkMakeExitCode
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MakefileProjectAnalyzerStage
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkEnvironmentAwareMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakeExecutionError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.runMake
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs Make with the configured clean target of the project.
 */
class MkCleanProjectAnalyzerStage(
    private val resolverState: MakefileResolverState,
    private val stageListener: MakefilePipelineStageListener,
    private val commandLineFactory: MkCommandLineFactory = MkEnvironmentAwareCommandLineFactory.asCommandLineFactory(resolverState),
) : MakefileProjectAnalyzerStage, MkMakeEnvironmentProvider by MkEnvironmentAwareMakeEnvironmentProvider.asMakeEnvironmentProvider(resolverState) {

    override val type = MakefileProjectAnalyzerStage.Type.CLEAN

    override val listener: MakefilePipelineStageListener
        get() = stageListener

    /**
     * Passed to runMake as the charset for the make process, together with the environment from
     * the delegated provider.
     */
    override val defaultCharset = EncodingManager.getInstance().defaultConsoleEncoding

    override suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>) {
        // Cancellation is checked before make is spawned, and again before suspending on the exit
        // code.
        currentCoroutineContext().ensureActive()
        val exitCodeAsync = runCleanAsync()
        currentCoroutineContext().ensureActive()
        val exitCode = exitCodeAsync.await()
        // Exit codes MAKE_SUCCESS and MAKE_ERROR end the stage without a message; any other code
        // is sent to the channel as a MakeExecutionError.
        if (exitCode in setOf(MkMakeExitCode.MAKE_ERROR.value, MkMakeExitCode.MAKE_SUCCESS.value))
            return
        analyzerOutput.send(MakeExecutionError(exitCode))
    }

    @Throws(CancellationException::class, ProcessNotCreatedException::class)
    private fun doCreateHandler(): BaseProcessHandler<*> {
        // The clean target is read from settings scoped to the resolver's project path.
        val cleanTargetFromSettings = with(MakefileSettingsFacade(resolverState.project, resolverState.projectPath.toString())){
            cleanTarget
        }
        // A null target falls back to clean. The string is split like a command line, so "clean
        // distclean" gives two targets and a quoted part stays a single argument.
        val s = cleanTargetFromSettings ?: "clean"
        val cleanTargets = ParametersListUtil.parse(s)
        // The user-configured make switches are split the same way and passed along with the
        // targets.
        val switches = ParametersListUtil.parse(resolverState.executionSettings.switches)
        return resolverState.runMake(cleanTargets, switches, makeEnvironment, defaultCharset, commandLineFactory)
    }

    @Throws(CancellationException::class)
    private suspend fun runCleanAsync(): Deferred<Int> {
        // Passing the current Job as parent makes this deferred its child. Cancelling the
        // coroutine therefore cancels the deferred, which fires the completion handler below.
        val cleanDeferred = CompletableDeferred<Int>(currentCoroutineContext()[Job])
        val handler = try {
            doCreateHandler()
        }
        catch (pnce: ProcessNotCreatedException) {
            // A process that could not be created is turned into the executable-not-found exit
            // code instead of an exception. analyze then checks that code like any other.
            cleanDeferred.complete(MkMakeExitCode.MAKE_EXECUTABLE_NOT_FOUND.value)
            return cleanDeferred
        }
        // This check runs before the completion handler and listener are attached and before
        // startNotify, so a cancellation here kills the already created process tree.
        try {
            currentCoroutineContext().ensureActive()
        }
        catch (ce: CancellationException) {
            resolverState.environment.hostMachine.killProcessTree(handler)
            throw ce
        }

        // cause is null for the normal completion from processTerminated. The tree is therefore
        // killed only when the deferred is cancelled or fails.
        cleanDeferred.invokeOnCompletion { cause ->
            cause?.let {
                MakefileLog.LOG.debug("${this@MkCleanProjectAnalyzerStage.javaClass.simpleName}: Process tree killed: $it")
                resolverState.environment.hostMachine.killProcessTree(handler)
            }
        }

        handler.addProcessListener(object: ProcessAdapter() {
            override fun startNotified(event: ProcessEvent) {
                MakefileLog.LOG.debug("${javaClass.simpleName}: Make started: ${handler.commandLine}")
            }

            override fun processTerminated(event: ProcessEvent) {
                MakefileLog.LOG.debug("${javaClass.simpleName}: Make terminated. Exit code = ${event.exitCode}")
                // Only the first completion counts; a later complete call, or one after
                // cancellation, changes nothing.
                cleanDeferred.complete(event.exitCode)
            }

            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                // Output that arrives after cancellation is dropped instead of forwarded.
                if (cleanDeferred.isCancelled) return
                // Only keys that are a ProcessOutputType are forwarded, because the listener's
                // onOutput takes that type.
                event.text?.takeIf { outputType is ProcessOutputType }?.also {
                    stageListener.onOutput(it, outputType as ProcessOutputType)
                }
            }
        })

        // startNotify is called only after the listener is attached, so no start, output or
        // termination event is missed.
        handler.startNotify()
        return cleanDeferred
    }

    companion object {

        /**
         * Unless the policy cleans unconditionally or commands remain, shows [MkCleanConfirmDialog]
         * and blocks until the user confirms or rejects the action
         * @return true if the project should be cleaned. Otherwise, false
         * @throws CancellationException if the reload was cancelled
         */
        @JvmStatic
        @Throws(CancellationException::class)
        fun shouldClean(resolverState: MakefileResolverState): Boolean =
            if (resolverState.resolverPolicy.cleanUnconditionally) true
            else when {
                // While merged commands remain, the clean is skipped without asking the user.
                !resolverState.commandsMerger.remainingCommands.isEmpty() -> false
                // Rejecting the dialog aborts the whole reload by throwing, rather than just
                // skipping the clean. On confirmation, the result comes from
                // MkCleanProjectStateService.isCleanConfirmed.
                !MkCleanConfirmDialog.showAndGet(resolverState) -> {
                    throw CancellationException(MakefileBundle.message("clean.confirmation.reload.cancelled.message"))
                }
                else -> resolverState.project
                    .service<MkCleanProjectStateService>()
                    .isCleanConfirmed()
            }
    }
}
