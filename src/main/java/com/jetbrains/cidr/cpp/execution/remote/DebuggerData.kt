/*
 * Holds where a run configuration's debugger comes from as a DebuggerSourceKind, by default the
 * bundled one for this OS, and derives from it the toolchain the debugger runs in. writeExternal
 * and readExternal store the kind as attributes on one element, and equality goes by kind alone.
 */
package com.jetbrains.cidr.cpp.execution.remote

import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.intellij.util.system.OS
import org.jdom.Element

/**
 * The debugger a run configuration or debug target uses; the debug-target settings keep and hand it on.
 */
class DebuggerData(var kind: DebuggerSourceKind = DebuggerSourceKind.Bundle.defaultForOS()) {
  val isGDB: Boolean get() = kind.isGDB
  val isLLDB: Boolean get() = kind.isLLDB

  /**
   * The toolchain the debugger runs in: the named toolchain for a toolchain's debugger, else a copy of the default
   * toolchain (or a new one for this OS) set to the bundled or external debugger.
   */
  fun getOrCreateDebuggerToolchain(): CPPToolchains.Toolchain {
    val toolchains = CPPToolchains.getInstance()
    // The local copy of the var lets the when branches smart-cast it.
    return when (val kind = kind) {
      is DebuggerSourceKind.Toolchain -> toolchains.getToolchainByNameOrDefault(kind.toolchainName) ?: newToolchain()
      is DebuggerSourceKind.Bundle -> withDebugger(CPPDebugger.create(kind.debuggerKind, null))
      is DebuggerSourceKind.External ->
        withDebugger(if (kind.lldb) CPPDebugger.customLldb(kind.path) else CPPDebugger.customGdb(kind.path))
    }
  }

  private fun withDebugger(debugger: CPPDebugger): CPPToolchains.Toolchain {
    // setDebugger acts on the result of copy() on the default toolchain, or on a new toolchain for
    // this OS when there is no default.
    val toolchain = CPPToolchains.getInstance().getDefaultToolchain()?.copy() ?: newToolchain()
    toolchain.setDebugger(debugger)
    return toolchain
  }

  private fun newToolchain() = CPPToolchains.Toolchain(OS.CURRENT)

  fun writeExternal(element: Element) {
    when (val kind = kind) {
      is DebuggerSourceKind.Bundle -> {
        element.setAttribute(KIND_ATTRIBUTE, BUNDLE)
        element.setAttribute(DEBUGGER_ATTRIBUTE, kind.debuggerKind.name)
      }
      is DebuggerSourceKind.External -> {
        element.setAttribute(KIND_ATTRIBUTE, EXTERNAL)
        element.setAttribute(PATH_ATTRIBUTE, kind.path)
        element.setAttribute(LLDB_ATTRIBUTE, kind.lldb.toString())
      }
      is DebuggerSourceKind.Toolchain -> {
        element.setAttribute(KIND_ATTRIBUTE, TOOLCHAIN)
        // A null name is left out, reads back as null, and so means the default toolchain again.
        kind.toolchainName?.let { element.setAttribute(TOOLCHAIN_ATTRIBUTE, it) }
        element.setAttribute(LLDB_ATTRIBUTE, kind.lldb.toString())
      }
    }
  }

  /**
   * A missing or unknown kind keeps the default bundled debugger of this OS.
   */
  fun readExternal(element: Element) {
    // A missing attribute gives null, and null.toBoolean() is false. Bundle kinds write no such
    // attribute, and their branch ignores it.
    val lldb = element.getAttributeValue(LLDB_ATTRIBUTE).toBoolean()
    kind = when (element.getAttributeValue(KIND_ATTRIBUTE)) {
      // The stored name must match a kind that is also bundled, or the OS default is used.
      BUNDLE -> CPPDebugger.Kind.values().firstOrNull { it.name == element.getAttributeValue(DEBUGGER_ATTRIBUTE) && it.isBundled }
                  ?.let { DebuggerSourceKind.Bundle(it) } ?: DebuggerSourceKind.Bundle.defaultForOS()
      // A missing path reads back as an empty path, not as a fallback kind.
      EXTERNAL -> DebuggerSourceKind.External(element.getAttributeValue(PATH_ATTRIBUTE) ?: "", lldb)
      TOOLCHAIN -> DebuggerSourceKind.Toolchain(element.getAttributeValue(TOOLCHAIN_ATTRIBUTE), lldb)
      else -> DebuggerSourceKind.Bundle.defaultForOS()
    }
  }

  /**
   * Kinds are data classes, so for example two Toolchain("x", false) values are equal;
   * DebuggersComboBoxWithModel.resetModel relies on this to find a debugger in its list.
   */
  override fun equals(other: Any?): Boolean = other is DebuggerData && other.kind == kind

  override fun hashCode(): Int = kind.hashCode()

  /**
   * These strings are the stored format; renaming one stops configurations saved earlier from
   * reading back.
   */
  private companion object {
    const val KIND_ATTRIBUTE = "debuggerKind"
    const val DEBUGGER_ATTRIBUTE = "debugger"
    const val PATH_ATTRIBUTE = "debuggerPath"
    const val LLDB_ATTRIBUTE = "debuggerIsLLDB"
    const val TOOLCHAIN_ATTRIBUTE = "debuggerToolchain"
    const val BUNDLE = "Bundle"
    const val EXTERNAL = "External"
    const val TOOLCHAIN = "Toolchain"
  }
}
