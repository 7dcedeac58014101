package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.openapi.progress.runBlockingCancellable
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.FileLocation
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapDataBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapInstructionBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapSourceBreakpoint
import com.jetbrains.cidr.execution.debugger.memory.Address
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.DataBreakpointAccessType
import org.eclipse.lsp4j.debug.DataBreakpointInfoArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.atomic.AtomicInteger
import com.intellij.execution.process.BaseProcessHandler

@ApiStatus.Internal
open class DapDriver(
  private val codepointIdSequence: AtomicInteger,
  private val processHandler: BaseProcessHandler<*>,
  private val scope: CoroutineScope,
  private val singleThreadDispatcher: CoroutineDispatcher,
  private val server: IDebugProtocolServer,
  private val codepoints: MutableMap<Int, CidrDapBreakpoint>,
  private val myPathMapper: DapPathMapper,
) : DebuggerDriver() {
  /**
   * Same as the overload below, with no condition.
   */
  override fun addWatchpoint(
    threadId: Long,
    frameIndex: Int,
    value: LLValue,
    expr: String,
    lifetime: LLWatchpoint.Lifetime?,
    accessType: LLWatchpoint.AccessType
  ) = addWatchpoint(threadId, frameIndex, value, expr, lifetime, accessType, null)

  override fun addWatchpoint(
    threadId: Long,
    frameIndex: Int,
    value: LLValue,
    expr: String,
    lifetime: LLWatchpoint.Lifetime?,
    accessType: LLWatchpoint.AccessType,
    condition: String?
  ): LLWatchpoint {
    // Only DAP values and frames are supported here. Any other type fails the cast with
    // ClassCastException.
    value as CidrDapValue
    // The thread id is narrowed to Int for the frame lookup.
    val (_, frame) = getThreadAndFrame(threadId.toInt(), frameIndex).getWithErrorHandlingBlocking(processHandler)
    frame as CidrDapFrame
    val dataBreakpointInfoArguments = DataBreakpointInfoArguments().apply {
      frameId = frame.id
      // The variable is identified by its parent container's variablesReference plus its name, not
      // by the value's own reference.
      variablesReference = value.parentVariablesReference
      name = expr
    }
    val dataBreakpointInfoResponse = server.dataBreakpointInfo(dataBreakpointInfoArguments)
      .getWithErrorHandlingBlocking(processHandler)
    val dataId = dataBreakpointInfoResponse.dataId
    // A null dataId means the server cannot watch this expression. Its description is passed on as
    // the reason.
    if (dataId == null) {
      throw DebuggerCommandException(CidrDapBundle.message("error.failed.to.retrieve.breakpoint.info", dataBreakpointInfoResponse.description))
    }
    val breakpoint = LLWatchpoint(codepointIdSequence.incrementAndGet(), expr)
    val dapAccessType = when (accessType) {
      LLWatchpoint.AccessType.READ -> DataBreakpointAccessType.READ
      LLWatchpoint.AccessType.WRITE -> DataBreakpointAccessType.WRITE
      // ANY covers both reads and writes.
      LLWatchpoint.AccessType.ANY -> DataBreakpointAccessType.READ_WRITE
    }
    val cidrDataBreakpoint = CidrDapDataBreakpoint(
      codepointId = breakpoint.id,
      dataId = dataId,
      accessType = dapAccessType,
      condition = condition
    )
    // Runs on the single-thread dispatcher; failures are turned into debugger exceptions
    runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          addWatchpointInBackground(cidrDataBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        // Cancellation and other control-flow exceptions must propagate unchanged, before anything
        // is wrapped as a debugger error.
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
    // The codepoint is recorded only after the server accepted it. If adding fails, the exception
    // leaves the map untouched, and the id already taken from the sequence is simply skipped.
    codepoints[breakpoint.id] = cidrDataBreakpoint
    return breakpoint
  }

  override fun removeWatchpoint(ids: List<Int>) {
    removeCodepoints(ids)
  }

  override fun addBreakpoint(
    idePath: String,
    line: Int,
    condition: String?,
    ignoreSourceHash: Boolean
  ): AddBreakpointResult {
    val debuggerPath = myPathMapper.mapToDebuggerPath(IdePath(idePath))
    // The breakpoint keeps the debugger-side path, not the IDE path.
    val breakpoint = LLBreakpoint(codepointIdSequence.incrementAndGet(), debuggerPath, line, condition)
    val cidrDapBreakpoint = CidrDapSourceBreakpoint(
      codepointId = breakpoint.id,
      debuggerPath = debuggerPath,
      line = line,
      condition = condition,
      logMessage = null,
    )
    val dapBreakpoint = runBlockingCancellable {
      try {
        // Work is handed to the single-thread dispatcher, so server calls from different callers
        // run on one thread.
        scope.async(singleThreadDispatcher) {
          addBreakpointInBackground(cidrDapBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
    // A null or unverified server breakpoint gives an empty location list, but the breakpoint is
    // still registered and returned.
    val locations = listOfNotNull(dapBreakpoint?.let {
      getBreakpointLocation(breakpoint.id, cidrDapBreakpoint, it)
    })
    codepoints[breakpoint.id] = cidrDapBreakpoint
    return AddBreakpointResult(breakpoint, locations)
  }

  private fun addTempBreakpoint(file: String, line: Int) {
    val debuggerPath = myPathMapper.mapToDebuggerPath(IdePath(file))
    // Temporary breakpoints have a null codepoint id and are never put into codepoints.
    val tempBreakpoint = CidrDapSourceBreakpoint(null, debuggerPath, line, null, null)
    runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          addTempBreakpointInBackground(tempBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
  }

  private fun addTempBreakpoint(address: Address) {
    val tempInstructionBreakpoint = CidrDapInstructionBreakpoint(null, address.toString(), null)
    runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          addTempInstructionBreakpointInBackground(tempInstructionBreakpoint)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }
  }

  private fun getBreakpointLocation(
    codepointId: Int,
    sourceBreakpoint: CidrDapSourceBreakpoint,
    dapBreakpoint: Breakpoint
  ): LLBreakpointLocation? {
    if (!dapBreakpoint.isVerified) return null
    // If the server reports no usable source position, the requested file and line are mapped back
    // to an IDE path and used instead.
    val fileLocation = getVerifiedFileLocation(dapBreakpoint, myPathMapper)
                       ?: FileLocation(myPathMapper.mapToIdePath(sourceBreakpoint.debuggerPath), sourceBreakpoint.line)
    return LLBreakpointLocation(
      codepointId.toString(),
      DapAddress(dapBreakpoint.instructionReference, addressQualifierSupport).toAddressSafe(),
      fileLocation
    )
  }

  private fun getBreakpointLocation(
    codepointId: Int,
    instructionBreakpoint: CidrDapInstructionBreakpoint,
    dapBreakpoint: Breakpoint
  ): LLBreakpointLocation? {
    if (!dapBreakpoint.isVerified) return null
    // Falls back to the requested instruction reference when the server does not report one.
    val address = DapAddress(dapBreakpoint.instructionReference ?: instructionBreakpoint.instructionReference,
                             addressQualifierSupport).toAddressSafe()
    // An instruction breakpoint without a resolvable address gets no location.
    if (address.isNull) return null
    val fileLocation = getVerifiedFileLocation(dapBreakpoint, myPathMapper)
    return LLBreakpointLocation(
      codepointId.toString(),
      address,
      fileLocation
    )
  }

}
