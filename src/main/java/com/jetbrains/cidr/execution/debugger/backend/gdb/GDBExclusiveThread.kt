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

  /** The thread that alone goes on when the program is resumed; null when all threads go on (or the exclusive one has exited). */
  val threadId: Long?
    get() = (this as? Exclusive.Alive)?.exclusiveThreadId

  /** Whether the thread [id] is held while the exclusive thread runs. */
  fun isFrozen(id: Long): Boolean = this is Exclusive && id != exclusiveThreadId
}
