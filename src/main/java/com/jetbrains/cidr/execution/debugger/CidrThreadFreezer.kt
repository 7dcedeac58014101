package com.jetbrains.cidr.execution.debugger

import com.jetbrains.cidr.execution.debugger.backend.LLThread

/**
 * Freezes and unfreezes debuggee threads, so that stepping one thread leaves the frozen ones where they are.
 */
interface CidrThreadFreezer {
  suspend fun freezeThread(thread: LLThread)

  suspend fun unfreezeThread(thread: LLThread)

  /**
   * Freezes every thread but [thread].
   */
  suspend fun freezeOtherThreads(thread: LLThread)

  /**
   * [thread] is the thread the request was made from.
   */
  suspend fun unfreezeAllThreads(thread: LLThread)
}
