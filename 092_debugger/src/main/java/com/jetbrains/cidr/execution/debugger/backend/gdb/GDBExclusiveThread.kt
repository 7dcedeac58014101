package com.jetbrains.cidr.execution.debugger.backend.gdb

/**
 * Whether the driver runs one thread exclusively (the others held) and whether that thread is still alive.
 */
sealed class GDBExclusiveThread {
  object None : GDBExclusiveThread()

  sealed class Exclusive(val exclusiveThreadId: Long) : GDBExclusiveThread() {
    class Alive(exclusiveThreadId: Long) : Exclusive(exclusiveThreadId)

    /** The exclusive thread has exited; another thread must be selected before the program goes on. */
    class Exited(exclusiveThreadId: Long) : Exclusive(exclusiveThreadId)
  }
}
