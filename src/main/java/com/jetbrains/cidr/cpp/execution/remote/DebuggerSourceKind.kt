package com.jetbrains.cidr.cpp.execution.remote

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger

/**
 * Where the debugger of a run configuration or debug target comes from: one bundled with the IDE, an executable the
 * user names, or the debugger of a toolchain.
 */
sealed class DebuggerSourceKind {
  abstract val isGDB: Boolean
  abstract val isLLDB: Boolean

  /** A debugger bundled with the IDE. */
  data class Bundle(val debuggerKind: CPPDebugger.Kind) : DebuggerSourceKind() {
    override val isGDB: Boolean get() = debuggerKind == CPPDebugger.Kind.BUNDLED_GDB
    override val isLLDB: Boolean get() = debuggerKind == CPPDebugger.Kind.BUNDLED_LLDB

    companion object {
      /** LLDB on macOS, GDB elsewhere. */
      fun defaultForOS(): Bundle = Bundle(if (SystemInfo.isMac) CPPDebugger.Kind.BUNDLED_LLDB else CPPDebugger.Kind.BUNDLED_GDB)
    }
  }

  /** A GDB or LLDB executable at [path]. */
  data class External(val path: String, val lldb: Boolean = false) : DebuggerSourceKind() {
    override val isGDB: Boolean get() = !lldb
    override val isLLDB: Boolean get() = lldb
  }

  /** The debugger of the toolchain named [toolchainName]; the default toolchain when it is null. */
  data class Toolchain(val toolchainName: String?, val lldb: Boolean = false) : DebuggerSourceKind() {
    override val isGDB: Boolean get() = !lldb
    override val isLLDB: Boolean get() = lldb
  }
}
