/*
 * Holds a toolchain's debugger choice as a kind plus an optional custom path or provider id. The
 * factories normalise their input so that only the custom GDB and LLDB kinds keep a path, and
 * isValid then checks that a custom kind actually received one.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.util.NlsSafe
import com.intellij.util.text.nullize
import org.jetbrains.annotations.ApiStatus
import java.io.File

data class CPPDebugger private constructor(
  val kind : Kind, 
  @NlsSafe
  val customPath : String?,
  @ApiStatus.Experimental
  val customDebuggerProviderId: String? = null
) {
  enum class Kind {
    BUNDLED_GDB,
    CUSTOM_GDB,
    BUNDLED_LLDB,
    CUSTOM_LLDB,
    @ApiStatus.Experimental
    CUSTOM_DEBUGGER;

    fun isBundled(): Boolean = this == BUNDLED_GDB || this == BUNDLED_LLDB
    fun isLLDB(): Boolean = this == BUNDLED_LLDB || this == CUSTOM_LLDB
  }

  private constructor(kind: Kind, customExecutable: File?) : this(kind, customExecutable?.path)

  val gdbExecutablePath: String?
    get() = if (kind == Kind.CUSTOM_GDB) customPath else null

  /**
   * Computed once at construction, unlike gdbExecutablePath, which is read again on each access.
   */
  val gdbExecutable: File? = gdbExecutablePath?.let(::File)

  val isValid: Boolean
    get() = when (kind) {
      // A custom GDB or LLDB without a path is invalid; CUSTOM_DEBUGGER counts as valid even with
      // a null provider id.
      Kind.CUSTOM_GDB, Kind.CUSTOM_LLDB -> customPath != null
      else -> true
    }

  val validOrNull: CPPDebugger?
    get() = this.takeIf { it.isValid }

  companion object {
    @JvmStatic fun create(kind: Kind, customPath: String?): CPPDebugger {
      return CPPDebugger(
        kind,
        when (kind) {
          // Paths given with other kinds are dropped, e.g. create(BUNDLED_GDB, "/usr/bin/gdb")
          // keeps customPath null.
          Kind.CUSTOM_GDB, Kind.CUSTOM_LLDB -> customPath
          else -> null
        }
      )
    }

    @JvmStatic
    fun bundledLldb() = CPPDebugger(Kind.BUNDLED_LLDB, null as File?)

    @JvmStatic
    fun bundledGdb() = CPPDebugger(Kind.BUNDLED_GDB, null as File?)

    @JvmStatic
    fun customGdb(executable: File?) = CPPDebugger(Kind.CUSTOM_GDB, executable)

    @JvmStatic
    fun customGdb(executablePath: @NlsSafe String?) = CPPDebugger(Kind.CUSTOM_GDB, executablePath.nullize(true))

    @JvmStatic
    fun customLldb(path: @NlsSafe String?) = CPPDebugger(Kind.CUSTOM_LLDB, path.nullize(true))

    @JvmStatic
    @ApiStatus.Experimental
    fun customDebugger(customDebuggerProviderId: @NlsSafe String?) = CPPDebugger(Kind.CUSTOM_DEBUGGER, null, customDebuggerProviderId)
  }
}
