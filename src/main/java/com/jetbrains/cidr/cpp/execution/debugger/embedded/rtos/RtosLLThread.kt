package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos

import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.memory.Address

/**
 * An RTOS task shown as a thread. All tasks run in one gdb thread, [gdbThreadId]; the running task has that id as its
 * own, the others the address of their control block. A switched-out task is read by loading the registers saved at
 * [stackTopAddress]; [programCounter] is where it resumes.
 */
class RtosLLThread(
  id: Long,
  name: String,
  val gdbThreadId: Long,
  val programCounter: Address,
  val stackTopAddress: Long,
) : LLThread(id, STOPPED, null, name)
