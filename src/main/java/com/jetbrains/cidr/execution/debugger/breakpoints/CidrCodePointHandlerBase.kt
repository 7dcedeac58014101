package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.execution.ExecutionException
import com.jetbrains.cidr.execution.debugger.CidrBreakpointStatisticKind
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLCodepoint
import java.util.concurrent.ConcurrentHashMap

/**
 * Sets breakpoints of one kind in a debug process as code points of its engine, and keeps which code points stand
 * for which breakpoint.
 */
abstract class CidrCodePointHandlerBase<T : XBreakpoint<*>, C : LLCodepoint>(
  process: CidrDebugProcess,
  type: Class<out XBreakpointType<T, *>>,
) : XBreakpointHandler<T>(type) {
  @JvmField
  protected val myProcess: CidrDebugProcess = process

  private val myCodepoints = ConcurrentHashMap<T, MutableList<C>>()

  /** Records that [codepoint] stands for [breakpoint] in the engine. */
  protected fun addCodepoint(breakpoint: T, codepoint: C) {
    myCodepoints.computeIfAbsent(breakpoint) { mutableListOf() }.add(codepoint)
  }

  /** The code points set for [breakpoint]. */
  fun getCodepoints(breakpoint: T): List<C> = myCodepoints[breakpoint]?.toList() ?: emptyList()

  /** Forgets the code points of [breakpoint] and gives them. */
  protected fun removeCodepoints(breakpoint: T): List<C> = myCodepoints.remove(breakpoint) ?: emptyList()

  /** The breakpoint [codepoint] stands for, if any. */
  fun findBreakpoint(codepoint: LLCodepoint): T? = myCodepoints.entries.firstOrNull { (_, list) -> codepoint in list }?.key

  /** The kind of breakpoints this handler sets, as usage statistics name it. */
  protected var statisticKind: CidrBreakpointStatisticKind? = null

  /**
   * Sets [breakpoint] in the engine, in the given thread and frame, and gives the code points made for it.
   */
  @Throws(ExecutionException::class, DebuggerCommandException::class)
  protected open fun addCodepointsInBackend(driver: DebuggerDriver, breakpoint: T, threadId: Long, frameIndex: Int): Collection<C> =
    emptyList()

  /** Removes the code points with the ids [codepoints] of [breakpoint] from the engine. */
  @Throws(ExecutionException::class, DebuggerCommandException::class)
  protected open fun removeCodepointsInBackend(driver: DebuggerDriver, codepoints: List<Int>, breakpoint: T) {
  }

  /**
   * Sets the breakpoint through the driver, in the thread and frame the session stands at (the first ones when it
   * stands at none), and records the code points made.
   */
  override fun registerBreakpoint(breakpoint: T) {
    val frame = myProcess.session.currentStackFrame as? CidrStackFrame
    val threadId = frame?.thread?.id ?: 0L
    val frameIndex = frame?.frameIndex ?: 0
    myProcess.postCommand { driver ->
      addCodepointsInBackend(driver, breakpoint, threadId, frameIndex).forEach { addCodepoint(breakpoint, it) }
    }
  }

  override fun unregisterBreakpoint(breakpoint: T, temporary: Boolean) {
    myProcess.postCommand { driver ->
      val codepoints = removeCodepoints(breakpoint)
      if (codepoints.isNotEmpty()) removeCodepointsInBackend(driver, codepoints.map { it.id }, breakpoint)
    }
  }

  /** The breakpoint whose code point has the engine's id [id], if any. */
  fun getXBreakpoint(id: Int): T? = myCodepoints.entries.firstOrNull { (_, list) -> list.any { it.id == id } }?.key

  /** Forgets the code points of [breakpoint] without touching the engine. */
  protected fun unregisterCodepointsMapping(breakpoint: T) {
    removeCodepoints(breakpoint)
  }

  /** The breakpoint's condition for the engine, null when it has none. */
  protected fun convertCondition(breakpoint: T): String? =
    breakpoint.conditionExpression?.expression?.takeIf { it.isNotBlank() }
}
