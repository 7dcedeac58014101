/*
 * Turns a stream of makefile analysis messages into constructor messages and, at the end, a module
 * tree. construct reads every input message: analysis errors and statuses are converted and
 * forwarded, and anything else goes to pimpl.process, whose errors are sent on. After the input
 * closes, commands left in the resolver state's merger are replayed as stored compilation
 * commands, and then the tree from pimpl.buildTree is sent. A critical failure sets a shared flag,
 * and from then on messages are no longer processed.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectConstructor
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisStatus
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CacheUsedInfoMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalConstructorFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileConstructorMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ModuleStructureMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.StoredCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.toConstructorError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.toConstructorStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.ensureActive
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

class MakefileProjectConstructorImpl(
    private val resolverState: MakefileResolverState,
    override val coroutineContext: CoroutineContext
) : MakefileProjectConstructor, CoroutineScope {
    /**
     * Set by the first CriticalConstructorFailure and never reset, so processing stays off for the
     * rest of construct.
     */
    private val isFailed: AtomicBoolean = AtomicBoolean(false)
    private val pimpl = MakefileProjectConstructorPImpl(resolverState, this)
    override suspend fun construct(
        input: ReceiveChannel<MakefileAnalysisMessage>,
        output: SendChannel<MakefileConstructorMessage>
    ) {
        for (message in input) {
            // After a failure, messages are still taken from the input so the loop ends only when
            // the channel closes, but they are dropped unprocessed.
            if (!isFailed.get()) {
                when (message) {
                    is AnalysisError -> doProcessAnalysisError(message, output)
                    is AnalysisStatus -> doProcessAnalysisStatus(message, output)
                    else -> doProcessMessage(message, output)
                }
            }
            // Checked for every message, skipped ones included, so cancellation ends the loop
            // without draining the whole channel.
            coroutineContext.ensureActive()
        }
        // Read only after the input is exhausted, so it reflects the merger after all analysis
        // messages; for example, 3 remaining commands produce CacheUsedInfoMessage(3) before they
        // are replayed.
        val cachedCommands = resolverState.commandsMerger.remainingCommands
        if (!isFailed.get() && cachedCommands.isNotEmpty()) {
            output.send(CacheUsedInfoMessage(cachedCommands.size))
            MakefileLog.LOG.debug("${this::class.simpleName} Restored ${cachedCommands.size} commands from cache")
        }
        for (command in cachedCommands) {
            if (!isFailed.get()) {
                doProcessMessage(StoredCompilationCommand(command), output)
            }
            coroutineContext.ensureActive()
        }
        // Sent even after a critical failure, so the receiver gets a module structure whenever
        // construct is not cancelled.
        output.send(ModuleStructureMessage(pimpl.buildTree()))
    }

    private suspend fun doProcessAnalysisError(
        analysisError: AnalysisError,
        output: SendChannel<MakefileConstructorMessage>
    ) {
        output.send(analysisError.toConstructorError())
    }

    private suspend fun doProcessAnalysisStatus(
        analysisStatus: AnalysisStatus,
        output: SendChannel<MakefileConstructorMessage>
    ) {
        output.send(analysisStatus.toConstructorStatus())
    }

    private suspend fun doProcessMessage(
        message : MakefileAnalysisMessage,
        output: SendChannel<MakefileConstructorMessage>
    ) {
        // AnalysisError must go through doProcessAnalysisError; passing one here throws
        // IllegalArgumentException.
        require(message !is AnalysisError)
        // Every error in the batch is sent, including those after a critical one, because the flag
        // only affects later messages.
        pimpl.process(message).forEach { error: ConstructorError ->
            output.send(error)
            if (error is CriticalConstructorFailure) {
                isFailed.compareAndSet(false, true)
            }
        }
    }
}
