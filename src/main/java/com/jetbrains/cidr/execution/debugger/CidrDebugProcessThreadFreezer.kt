package com.jetbrains.cidr.execution.debugger

import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import kotlinx.coroutines.future.await

/**
 * The thread freezer of a debug process: the freezing runs on its driver. The drivers can hold every thread but one and
 * release them all again; none holds a single thread.
 */
class CidrDebugProcessThreadFreezer(private val process: CidrDebugProcess) : CidrThreadFreezer {
  override suspend fun freezeThread(thread: LLThread) {
    throw DebuggerCommandException("Freezing a single thread is not supported by this debugger")
  }

  override suspend fun unfreezeThread(thread: LLThread) {
    throw DebuggerCommandException("Freezing a single thread is not supported by this debugger")
  }

  override suspend fun freezeOtherThreads(thread: LLThread) {
    process.postCommand { it.freezeOtherThreads(thread) }.await()
  }

  override suspend fun unfreezeAllThreads(thread: LLThread) {
    process.postCommand { it.unfreezeAllThreads(thread) }.await()
  }
}
