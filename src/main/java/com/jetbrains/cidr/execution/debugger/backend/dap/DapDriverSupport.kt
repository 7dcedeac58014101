package com.jetbrains.cidr.execution.debugger.backend.dap

import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapDataBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapFunctionBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapInstructionBreakpoint
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapSourceBreakpoint
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.GotoArguments
import org.eclipse.lsp4j.debug.GotoTargetsArguments
import org.eclipse.lsp4j.debug.Source
import java.io.PipedOutputStream

/**
 * The threads the adapter has reported, the one that stopped last, and whether the list may be out of date.
 */
internal class ThreadsState {
  val threads: MutableMap<Int, LLThread> = LinkedHashMap()
  var lastStoppedThread: LLThread? = null
  var dirty: Boolean = true
}

/**
 * A signal the debuggee stopped on: its name (e.g. "SIGSEGV", empty when the adapter gives none) and description.
 */
data class DapSignal(val name: String, val description: String)

/**
 * Console input for the debuggee. It reaches a debuggee started in a terminal through the pipe the driver connects;
 * until then writes fail.
 */
internal class MyInferiorStdin(private val handler: DebuggerDriver.Handler) : PipedOutputStream() {
  override fun toString(): String = "debuggee stdin of $handler"
}

/**
 * Keeps the capabilities the adapter answered to `initialize` with.
 */
internal fun DapDriver.initializeDapServerSubmitAndWait(serverCapabilities: Capabilities?) {
  capabilities.value = serverCapabilities ?: Capabilities()
}

internal suspend fun DapDriver.addBreakpointInBackground(breakpoint: CidrDapSourceBreakpoint): Breakpoint? =
  breakpointsManager.addSourceBreakpoint(breakpoint)

internal suspend fun DapDriver.addTempBreakpointInBackground(breakpoint: CidrDapSourceBreakpoint) {
  breakpointsManager.addSourceBreakpoint(breakpoint)
}

internal suspend fun DapDriver.addTempInstructionBreakpointInBackground(breakpoint: CidrDapInstructionBreakpoint) {
  breakpointsManager.addInstructionBreakpoint(breakpoint)
}

internal suspend fun DapDriver.addAddressBreakpointOnThread(breakpoint: CidrDapInstructionBreakpoint): Breakpoint? =
  breakpointsManager.addInstructionBreakpoint(breakpoint)

internal suspend fun DapDriver.addSymbolicBreakpointOnThread(breakpoint: CidrDapFunctionBreakpoint): Breakpoint? =
  breakpointsManager.addFunctionBreakpoint(breakpoint)

/**
 * Sets a data breakpoint; one the adapter does not verify is taken out again and reported as a failure.
 */
internal suspend fun DapDriver.addWatchpointInBackground(breakpoint: CidrDapDataBreakpoint) {
  val answer = breakpointsManager.addDataBreakpoint(breakpoint) ?: return
  if (!answer.isVerified) {
    breakpointsManager.remove(listOf(breakpoint))
    throw DebuggerCommandException(answer.message ?: CidrDapBundle.message("error.failed.to.set.watchpoint"))
  }
}

internal suspend fun DapDriver.removeCodepointsOnThread(breakpoints: List<CidrDapBreakpoint>) {
  breakpointsManager.remove(breakpoints)
}

/**
 * The locals and arguments of [frame].
 */
internal suspend fun DapDriver.getVariablesOnThread(frame: LLFrame): List<LLValue> {
  return getFrameVariablesScopes(frame).flatMap { scope ->
    queryVariables(scope.variablesReference).await().variables.orEmpty().map {
      CidrDapValue.createFromVariable(scope.variablesReference, it, addressQualifierSupport)
    }
  }
}

/**
 * Moves [thread] to [line] of the file the IDE knows as [idePath], through the first goto target the adapter offers.
 */
internal suspend fun DapDriver.jumpToLineAsync(thread: LLThread, idePath: String, line: Int): DebuggerDriver.StopPlace {
  val targets = server.gotoTargets(GotoTargetsArguments().also {
    it.source = Source().also { source -> source.path = myPathMapper.mapToDebuggerPath(IdePath(idePath)).path }
    it.line = line
  }).await().targets
  val target = targets?.firstOrNull() ?: throw DebuggerCommandException(CidrDapBundle.message("error.jump.to.line.no.target"))
  server.goto_(GotoArguments().also {
    it.threadId = thread.id.toInt()
    it.targetId = target.id
  }).await()
  CidrDebuggerLog.LOG.debug("Jumped to ${target.label} at line ${target.line}")
  val (_, frame) = getThreadAndFrame(thread.id.toInt(), 0).await()
  return DebuggerDriver.StopPlace(thread, frame)
}
