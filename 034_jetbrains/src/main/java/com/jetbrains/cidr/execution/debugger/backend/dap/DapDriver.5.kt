package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.openapi.progress.runBlockingCancellable
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolicBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapFunctionBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapInstructionBreakpoint
import com.jetbrains.cidr.execution.debugger.memory.Address
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.Pair
import org.jetbrains.annotations.ApiStatus

/**
 * Debugger driver that talks to a debug adapter over the Debug Adapter Protocol.
 */
@ApiStatus.Internal
open class DapDriver : DebuggerDriver() {
  private val codepoints: MutableMap<Int, CidrDapBreakpoint>
  private val codepointIdSequence: AtomicInteger
  private val server: IDebugProtocolServer
  private val client: MyDapClient
  internal val scope: CoroutineScope
  internal val singleThreadDispatcher: CoroutineDispatcher
  internal val processHandler: BaseProcessHandler<*>
  internal val myPathMapper: DapPathMapper

  override fun addAddressBreakpoint(address: Address, condition: String?): DebuggerDriver.AddBreakpointResult {
    // Address and symbolic breakpoints draw ids from the same counter, so an id is unique across
    // both kinds in the codepoint map.
    val llBreakpoint = LLBreakpoint(codepointIdSequence.incrementAndGet(), "<address>", 0, condition)
    val cidrDapBreakpoint = CidrDapInstructionBreakpoint(
      codepointId = llBreakpoint.id,
      instructionReference = address.toString(),
      condition = condition,
    )
    val breakpoint = runBlockingCancellable {
      try {
        // Adapter work runs on the single-thread dispatcher, so breakpoint, removal and variable
        // requests run one at a time. The caller blocks until that work ends.
        scope.async(singleThreadDispatcher) {
          addAddressBreakpointOnThread(cidrDapBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        // Cancellation and other control-flow exceptions pass through unchanged. Anything else
        // becomes a debugger driver exception when one can be prepared, otherwise the original is
        // rethrown.
        rethrowControlFlowException(e)
        throw e.prepareDebuggerDriverException() ?: e
      }
    }
    var llBreakpointLocation: LLBreakpointLocation? = null
    if (breakpoint != null) {
      llBreakpointLocation = getBreakpointLocation(llBreakpoint.id, cidrDapBreakpoint, breakpoint)
    }
    // The codepoint is recorded only after the adapter call returns, so a failed add leaves no
    // entry. It is still recorded when the adapter returns no breakpoint, and the result then has
    // no locations.
    codepoints[llBreakpoint.id] = cidrDapBreakpoint
    return DebuggerDriver.AddBreakpointResult(
      llBreakpoint,
      listOfNotNull(llBreakpointLocation),
    )
  }

  override fun addSymbolicBreakpoint(symBreakpoint: DebuggerDriver.SymbolicBreakpoint): LLSymbolicBreakpoint? {
    // Only a plain function name is supported, so regexp patterns, thread filters and module
    // filters are rejected before any id is taken.
    if (symBreakpoint.isRegexpPattern || symBreakpoint.threadId > 0 || symBreakpoint.module != null) {
      throw DebuggerCommandException(CidrDapBundle.message("error.only.function.name.supported"))
    }
    val llBreakpoint = LLSymbolicBreakpoint(codepointIdSequence.incrementAndGet())
    val dapBreakpoint = CidrDapFunctionBreakpoint(
      llBreakpoint.id,
      symBreakpoint.pattern,
      symBreakpoint.condition,
    )
    runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          addSymbolicBreakpointOnThread(dapBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw e.prepareDebuggerDriverException() ?: e
      }
    }

    codepoints[llBreakpoint.id] = dapBreakpoint
    return llBreakpoint
  }

  override fun removeCodepoints(ids: Collection<Int>) {
    // Entries leave the map before the adapter is asked to remove them, and unknown ids are
    // skipped. The adapter call still runs when nothing matched.
    val removedCodepoints = ids.mapNotNullTo(ArrayList(), codepoints::remove)
    runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          removeCodepointsOnThread(removedCodepoints)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw e.prepareDebuggerDriverException() ?: e
      }
    }
  }

  override fun getThreads(): List<LLThread> {
    val threadsResponse = getWithErrorHandlingBlocking(server.threads(), processHandler)

    return client.syncAndGetThreads(threadsResponse.threads)
  }

  override fun getFrames(
    thread: LLThread,
    from: Int,
    count: Int,
    untilFirstLineWithCode: Boolean,
  ): DebuggerDriver.ResultList<LLFrame> {
    // The target must be suspended. This check runs only when assertions are enabled.
    assert(state == DebuggerDriver.TargetState.SUSPENDED) { "getFrames only available in suspended state" }

    val arguments = StackTraceArguments().apply {
      threadId = thread.id.toInt()
      startFrame = from
      levels = count
    }

    val stackTraceResponse = getWithErrorHandlingBlocking(server.stackTrace(arguments), processHandler)
    // Frame indices stay absolute. With from = 10, the third returned frame gets index 12.
    val mappedFrames = stackTraceResponse.stackFrames.mapIndexed { index, it -> it.toLLFrame(myPathMapper, from + index) }

    // Without a total frame count, a full page of frames means more may follow
    return DebuggerDriver.ResultList(
      mappedFrames,
      stackTraceResponse.totalFrames?.let { it > from + mappedFrames.size } ?: (count <= mappedFrames.size),
    )
  }

  internal fun getThreadAndFrame(threadId: Int, frameIndex: Int): CompletableFuture<Pair<LLThread, CidrDapFrame>> {
    // An unknown thread throws right away instead of failing the returned future.
    val thread = client.getThreadByIdOrNull(threadId)
                 ?: throw ExecutionException(CidrDapBundle.message("error.thread.is.invalid"))

    val arguments = StackTraceArguments().apply {
      this.threadId = threadId
      // Requests a single frame at the given depth, which keeps its absolute index.
      startFrame = frameIndex
      levels = 1
    }

    val frameAsync = server.stackTrace(arguments)
    return frameAsync.thenApply { response ->
      Pair(thread, response.stackFrames[0].toLLFrame(myPathMapper, frameIndex))
    }
  }

  override fun getVariables(threadId: Long, frameIndex: Int): List<LLValue> {
    val (thread, frame) = getWithErrorHandlingBlocking(getThreadAndFrame(threadId.toInt(), frameIndex), processHandler)

    return getVariables(thread, frame)
  }

  override fun getVariables(thread: LLThread, frame: LLFrame): List<LLValue> {
    return runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          getVariablesOnThread(frame)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw e.prepareDebuggerDriverException() ?: e
      }
    }
  }
}
