package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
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
}
