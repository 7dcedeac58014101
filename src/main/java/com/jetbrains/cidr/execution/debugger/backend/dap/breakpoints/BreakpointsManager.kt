package com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints

import com.jetbrains.cidr.execution.debugger.backend.dap.DebuggerPath
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetDataBreakpointsArguments
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetInstructionBreakpointsArguments
import org.eclipse.lsp4j.debug.Source
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps the breakpoints the driver has set. The protocol replaces all breakpoints of a kind (and, for line
 * breakpoints, of a file) with every request, so each change sends the whole list again. Until [configure] runs
 * (the adapter has sent `initialized`), breakpoints are only kept; [configure] sends them all.
 *
 * The adapter answers with one breakpoint per breakpoint sent, in the same order; its ids tie later `breakpoint`
 * events to the breakpoint they concern. Breakpoints are told apart by identity (two at one line are two breakpoints).
 * Called on the driver's single-thread dispatcher only.
 */
class BreakpointsManager(private val server: IDebugProtocolServer) {
  private val sourceBreakpoints = LinkedHashMap<DebuggerPath, MutableList<CidrDapSourceBreakpoint>>()
  private val functionBreakpoints = mutableListOf<CidrDapFunctionBreakpoint>()
  private val instructionBreakpoints = mutableListOf<CidrDapInstructionBreakpoint>()
  private val dataBreakpoints = mutableListOf<CidrDapDataBreakpoint>()

  private val breakpointByDapId = ConcurrentHashMap<Int, CidrDapBreakpoint>()
  private val modificationCounters = ConcurrentHashMap<Int, AtomicInteger>()

  @Volatile
  private var configured = false

  /**
   * Counts the local changes of the breakpoint the adapter knows by [dapId].
   */
  fun getModificationCounter(dapId: Int): AtomicInteger = modificationCounters.computeIfAbsent(dapId) { AtomicInteger() }

  fun findByDapId(dapId: Int): CidrDapBreakpoint? = breakpointByDapId[dapId]

  /**
   * Sends every breakpoint kept so far; [onSourceBreakpoint] gets each line breakpoint with the adapter's answer.
   */
  suspend fun configure(onSourceBreakpoint: (CidrDapSourceBreakpoint, Breakpoint) -> Unit) {
    configured = true
    for (path in sourceBreakpoints.keys.toList()) {
      for ((breakpoint, answer) in sendSourceBreakpoints(path)) {
        onSourceBreakpoint(breakpoint, answer)
      }
    }
    if (functionBreakpoints.isNotEmpty()) sendFunctionBreakpoints()
    if (instructionBreakpoints.isNotEmpty()) sendInstructionBreakpoints()
    if (dataBreakpoints.isNotEmpty()) sendDataBreakpoints()
  }

  suspend fun addSourceBreakpoint(breakpoint: CidrDapSourceBreakpoint): Breakpoint? {
    sourceBreakpoints.getOrPut(breakpoint.debuggerPath) { mutableListOf() }.add(breakpoint)
    if (!configured) return null
    return sendSourceBreakpoints(breakpoint.debuggerPath)[breakpoint]
  }

  suspend fun addFunctionBreakpoint(breakpoint: CidrDapFunctionBreakpoint): Breakpoint? {
    functionBreakpoints.add(breakpoint)
    if (!configured) return null
    return sendFunctionBreakpoints()[breakpoint]
  }

  suspend fun addInstructionBreakpoint(breakpoint: CidrDapInstructionBreakpoint): Breakpoint? {
    instructionBreakpoints.add(breakpoint)
    if (!configured) return null
    return sendInstructionBreakpoints()[breakpoint]
  }

  suspend fun addDataBreakpoint(breakpoint: CidrDapDataBreakpoint): Breakpoint? {
    dataBreakpoints.add(breakpoint)
    if (!configured) return null
    return sendDataBreakpoints()[breakpoint]
  }

  /**
   * Removes [breakpoints] and sends the lists they were in again.
   */
  suspend fun remove(breakpoints: Collection<CidrDapBreakpoint>) {
    if (breakpoints.isEmpty()) return
    val removed: MutableSet<CidrDapBreakpoint> = Collections.newSetFromMap(IdentityHashMap())
    removed.addAll(breakpoints)
    val changedPaths = LinkedHashSet<DebuggerPath>()
    for (breakpoint in removed) {
      if (breakpoint is CidrDapSourceBreakpoint && sourceBreakpoints[breakpoint.debuggerPath]?.removeIf { it === breakpoint } == true) {
        changedPaths.add(breakpoint.debuggerPath)
      }
    }
    val functionsChanged = functionBreakpoints.removeAll(removed)
    val instructionsChanged = instructionBreakpoints.removeAll(removed)
    val dataChanged = dataBreakpoints.removeAll(removed)
    breakpointByDapId.values.removeAll(removed)

    if (!configured) {
      changedPaths.forEach { if (sourceBreakpoints[it].isNullOrEmpty()) sourceBreakpoints.remove(it) }
      return
    }
    for (path in changedPaths) {
      sendSourceBreakpoints(path)
      if (sourceBreakpoints[path].isNullOrEmpty()) sourceBreakpoints.remove(path)
    }
    if (functionsChanged) sendFunctionBreakpoints()
    if (instructionsChanged) sendInstructionBreakpoints()
    if (dataChanged) sendDataBreakpoints()
  }

  /**
   * Removes the temporary breakpoints (those without a codepoint id), e.g. once the debuggee has stopped.
   */
  suspend fun removeTemporary() {
    val temporary = sourceBreakpoints.values.flatten().filter { it.getCodepointId() == null } +
                    instructionBreakpoints.filter { it.getCodepointId() == null }
    remove(temporary)
  }

  private suspend fun sendSourceBreakpoints(path: DebuggerPath): Map<CidrDapSourceBreakpoint, Breakpoint> {
    val sent = sourceBreakpoints[path].orEmpty().toList()
    val arguments = SetBreakpointsArguments().apply {
      source = Source().apply { this.path = path.path }
      breakpoints = sent.toTypedArray()
    }
    return bind(sent, server.setBreakpoints(arguments).await().breakpoints)
  }

  private suspend fun sendFunctionBreakpoints(): Map<CidrDapFunctionBreakpoint, Breakpoint> {
    val sent = functionBreakpoints.toList()
    val arguments = SetFunctionBreakpointsArguments().apply { breakpoints = sent.toTypedArray() }
    return bind(sent, server.setFunctionBreakpoints(arguments).await().breakpoints)
  }

  private suspend fun sendInstructionBreakpoints(): Map<CidrDapInstructionBreakpoint, Breakpoint> {
    val sent = instructionBreakpoints.toList()
    val arguments = SetInstructionBreakpointsArguments().apply { breakpoints = sent.toTypedArray() }
    return bind(sent, server.setInstructionBreakpoints(arguments).await().breakpoints)
  }

  private suspend fun sendDataBreakpoints(): Map<CidrDapDataBreakpoint, Breakpoint> {
    val sent = dataBreakpoints.toList()
    val arguments = SetDataBreakpointsArguments().apply { breakpoints = sent.toTypedArray() }
    return bind(sent, server.setDataBreakpoints(arguments).await().breakpoints)
  }

  private fun <B : CidrDapBreakpoint> bind(sent: List<B>, answers: Array<Breakpoint>?): Map<B, Breakpoint> {
    val result = IdentityHashMap<B, Breakpoint>()
    sent.forEachIndexed { index, breakpoint ->
      val answer = answers?.getOrNull(index) ?: return@forEachIndexed
      result[breakpoint] = answer
      answer.id?.let { breakpointByDapId[it] = breakpoint }
    }
    return result
  }
}
