/*
 * Runs a fixed sequence of makefile analysis stages one after another and forwards every message
 * they produce into one output channel. The stage list is an optional clean stage, then
 * make-output parsing, then build-target analysis. Each stage runs in its own producer coroutine
 * under the parent resolver scope while this class reads its messages, reports errors and warnings
 * to that stage's listener and counts commands. A critical failure marks the stage failed and
 * stops any later stages. At the end a finished status is sent, and the pipeline listener gets the
 * overall result when the job completes.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.intellij.execution.process.ProcessOutputType
import com.jetbrains.cidr.cpp.makefile.MakefileLog.LOG
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectAnalyzer
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverScope
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.produceChannel
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.clean.MkCleanProjectAnalyzerStage
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkMakeOutputParsingAnalyzer
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.MkMakefileTargetAnalyzer
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.asBuildIssueEvent
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisFinishedFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisFinishedNothingFoundFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisFinishedStatus
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisInfoMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisWarningMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalAnalysisFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ExternalModuleMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileStatusMessage
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel

/**
 * Aggregates various analyzers and analyzes makefile project with all of them.
 */
internal class MakefileProjectAnalyzerWrapper(
    /** resolver state **/
    private val resolverState: MakefileResolverState,
    /** reports stage substates **/
    private val stageListener: MakefilePipelineStageListener,
    /** parent coroutine scope for cancellation purposes **/
    private val parentScope: MakefileResolverScope,
    override val coroutineContext: CoroutineContext,
) : MakefileProjectAnalyzer, CoroutineScope {

    /**
     * Counts CompilationCommand and ExternalModuleMessage messages across all stages; isSuccess
     * and the choice between the two failure messages both read it.
     */
    private val commandsCounter = AtomicInteger(0)
    /**
     * compareAndSet(true, success) can only move this flag from true to false, so one failed stage
     * keeps the whole run failed.
     */
    private val stageSuccess = AtomicBoolean(true)

    override suspend fun analyze(
        /** aggregated analyzer output **/
        analyzerOutput: SendChannel<MakefileAnalysisMessage>
    ) {
        stageListener.onStarted()
        // The `!!` throws if the context has no Job. The completion handler reads isSuccess when
        // the job ends, so the listener still gets a result if the job is cancelled.
        val job = coroutineContext[Job]!!
        job.invokeOnCompletion { error ->
            stageListener.onFinished(isSuccess)
        }
        // Stages run strictly in order, and `break` skips every stage after the first one that
        // fails.
        for (stage in configureAnalyzer()) {
            val success = runStage(stage, analyzerOutput)
            stageSuccess.compareAndSet(true, success)
            if (success) {
                LOG.debug("Analyzer stage ${stage.name} succeeded")
            }
            else {
                LOG.debug("Analyzer stage ${stage.name} failed")
                break
            }
        }
        // isSuccess is read once, so the sent status and the branch below cannot disagree.
        val overallSuccess = isSuccess
        analyzerOutput.send(AnalysisFinishedStatus(overallSuccess))
        if (overallSuccess) {
            LOG.debug("Analyzer overall succeeded")
        }
        else {
            // For example, if every stage succeeded but no command was counted and the merger
            // holds none, the run counts as failed with nothing found. If a stage failed after 5
            // commands, AnalysisFinishedFailure is sent instead.
            if (commandsCounter.get() == 0) {
                analyzerOutput.send(AnalysisFinishedNothingFoundFailure)
            }
            else {
                analyzerOutput.send(AnalysisFinishedFailure)
            }
            LOG.debug("Analyzer overall failed")
        }
    }

    /**
     * COMP_DB and MAKE_OUTPUT both map to the make-output parser. Each stage gets its own Listener
     * tied to its type.
     */
    private fun createStage(type: MakefileProjectAnalyzerStage.Type): MakefileProjectAnalyzerStage {
        val listener = MakefileProjectAnalyzerStage.Listener(type, resolverState, stageListener)
        return when (type) {
            MakefileProjectAnalyzerStage.Type.COMP_DB, MakefileProjectAnalyzerStage.Type.MAKE_OUTPUT -> {
                MkMakeOutputParsingAnalyzer(
                    resolverState = resolverState,
                    stageListener = listener,
                    parentDisposable = parentScope.cancellationDisposable,
                )
            }
            MakefileProjectAnalyzerStage.Type.BUILD_TARGETS ->
                MkMakefileTargetAnalyzer(resolverState, listener)
            MakefileProjectAnalyzerStage.Type.CLEAN ->
                MkCleanProjectAnalyzerStage(resolverState, listener)
        }
    }

    // optional clean stage first, then make output parsing, then build targets
    private fun configureAnalyzer() = listOfNotNull(
        if (MkCleanProjectAnalyzerStage.shouldClean(resolverState))
            createStage(MakefileProjectAnalyzerStage.Type.CLEAN)
        else
            null,
        createStage(MakefileProjectAnalyzerStage.Type.MAKE_OUTPUT),
        createStage(MakefileProjectAnalyzerStage.Type.BUILD_TARGETS),
    )

    private suspend fun runStage(
        stage: MakefileProjectAnalyzerStage,
        outputChannel: SendChannel<MakefileAnalysisMessage>
    ): Boolean {
        // This per-stage flag shadows the class field of the same name; only this local value is
        // returned.
        val stageSuccess = AtomicBoolean(true)
        stage.listener.onStarted()
        // The producer is launched in parentScope, so cancelling that scope stops the stage. The
        // loop below ends when the stage's channel closes.
        val stageChannel = parentScope.produceChannel(context = CoroutineName("project analyzer ${stage.name}")) { wrapperInput ->
            stage.analyze(wrapperInput)
        }
        for (message in stageChannel) {
            // Every message is forwarded before it is classified, so downstream consumers see
            // errors and warnings too.
            outputChannel.send(message)

            when (message) {
                is CriticalAnalysisFailure -> {
                    // Only critical failures fail the stage; a plain AnalysisError is reported but
                    // does not stop the pipeline. `when` takes the first matching branch, so this
                    // branch must stay above AnalysisError for messages that match both.
                    stageSuccess.compareAndSet(true, false)
                    reportStageError(message, stage.listener)
                }
                is AnalysisError -> {
                    reportStageError(message, stage.listener)
                }
                is AnalysisWarningMessage -> {
                    reportStageMessage(message, stage.listener)
                }
                is AnalysisInfoMessage -> {
                    reportStageMessage(message, stage.listener)
                }
                is CompilationCommand,
                is ExternalModuleMessage -> commandsCounter.getAndIncrement()
                else -> { }
            }
            // The check avoids building the message string when debug logging is off.
            if (LOG.isDebugEnabled) {
                LOG.debug("Makefile analyzer message (stage: ${stage.name}): $message")
            }
        }
        stage.listener.onFinished(stageSuccess.get())
        return stageSuccess.get()
    }

    private fun reportStageError(error: AnalysisError, listener: MakefilePipelineStageListener) {
        // Status messages go to the listener as stderr text, while other errors become build issue
        // events.
        if (error is MakefileStatusMessage) {
            listener.onOutput(error.message, ProcessOutputType.STDERR)
        }
        else {
            listener.onEvent(error.asBuildIssueEvent("MAKEFILE_REPLACE_ID"))
        }
    }

    private fun reportStageMessage(message: MakefileError, listener: MakefilePipelineStageListener) {
        listener.onEvent(message.asBuildIssueEvent("MAKEFILE_REPLACE_ID"))
    }

    /**
     * Success needs every stage to have succeeded and at least one command, either counted here or
     * still held in the merger. For example, a counter of 0 with 3 remaining merger commands still
     * gives true.
     */
    private val isSuccess: Boolean
        get() {
            if (!stageSuccess.get()) {
                return false
            }

            if (commandsCounter.get() == 0 && resolverState.commandsMerger.remainingCommands.isEmpty()) {
                return false
            }

            return true
        }
}
