// Stand-in for the LLDB driver's DebuggerCommandContext: the thread and frame an LLDB command runs in.
package com.jetbrains.cidr.execution.debugger.backend.lldb

class DebuggerCommandContext private constructor(val threadId: Long, val frameIndex: Int) {
  class Builder {
    private var threadId = -1L
    private var frameIndex = -1

    /** The command runs outside any thread or frame. */
    fun withoutExecutionContext(): Builder = apply { threadId = -1L; frameIndex = -1 }

    fun build(): DebuggerCommandContext = DebuggerCommandContext(threadId, frameIndex)
  }
}
