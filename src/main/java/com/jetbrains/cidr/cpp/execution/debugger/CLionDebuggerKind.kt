package com.jetbrains.cidr.cpp.execution.debugger

import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains

/**
 * A debugger that can be attached with: one bundled with the IDE, or the debugger a toolchain is
 * set to.
 */
sealed interface CLionDebuggerKind {
  /** The name the attach list shows for this debugger. */
  val displayString: String

  /** The toolchain whose environment runs this debugger on [os]. */
  fun getOrCreateDebuggerToolchain(os: OS): CPPToolchains.Toolchain

  /** A debugger with its path set (where it needs one) that the toolchain's tool set can run. */
  fun isValidAndSupported(os: OS): Boolean {
    val toolchain = getOrCreateDebuggerToolchain(os)
    return toolchain.debugger.isValid() && toolchain.isDebuggerSupported
  }

  enum class Bundled(val kind: CPPDebugger.Kind) : CLionDebuggerKind {
    GDB(CPPDebugger.Kind.BUNDLED_GDB),
    LLDB(CPPDebugger.Kind.BUNDLED_LLDB);

    override val displayString: String
      get() = CLionExecutionBundle.message(if (kind.isLLDB) "remote.debuggers.bundled.lldb" else "remote.debuggers.bundled.gdb")

    /** A new toolchain of [os] set to this bundled debugger. */
    override fun getOrCreateDebuggerToolchain(os: OS): CPPToolchains.Toolchain =
      CPPToolchains.Toolchain(os).also { it.debugger = CPPDebugger.create(kind, null) }

    companion object {
      /** LLDB first on macOS, GDB first elsewhere (the order a new toolchain picks its debugger in). */
      @JvmStatic
      fun valuesInPreferredOrder(os: OS): List<Bundled> = if (os == OS.macOS) listOf(LLDB, GDB) else listOf(GDB, LLDB)
    }
  }

  sealed interface Custom : CLionDebuggerKind {
    /** The debugger [toolchain] is set to. */
    class ToolchainOriginated(val toolchain: CPPToolchains.Toolchain) : Custom {
      override val displayString: String
        get() = CLionExecutionBundle.message("remote.debuggers.toolchain", toolchain.name)

      override fun getOrCreateDebuggerToolchain(os: OS): CPPToolchains.Toolchain = toolchain

      /** The bundled debugger the toolchain is set to; null for a custom one. */
      val asBundled: Bundled?
        get() = Bundled.entries.firstOrNull { it.kind == toolchain.debuggerKind }
    }
  }
}
