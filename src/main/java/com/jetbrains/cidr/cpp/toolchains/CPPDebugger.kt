/*
 * Describes which C/C++ debugger a toolchain uses: a kind, plus an executable path for custom GDB
 * or LLDB, or an identifier for the custom-debugger kind. Instances come only from the companion
 * factories, which go through the private constructors, so bundled kinds never carry a path.
 * Callers read the GDB path or file, which are set only for CUSTOM_GDB, and use isValid or
 * validOrNull to reject a custom GDB or LLDB entry that has no path.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.util.NlsSafe
import com.intellij.util.text.nullize
import org.jetbrains.annotations.ApiStatus
import java.io.File
import kotlin.jvm.JvmStatic

data class CPPDebugger private constructor(val kind: Kind, @NlsSafe val customPath: String?, @ApiStatus.Experimental val customDebuggerId: String? = null) {
  companion object {
    @JvmStatic
    fun create(kind: Kind, customPath: String?): CPPDebugger {
      // A path given with a bundled or CUSTOM_DEBUGGER kind is dropped, so two bundled instances
      // compare equal whatever path was passed in. The path is kept as given here, not
      // blank-trimmed.
      val customPath = when(kind) {
        Kind.CUSTOM_GDB, Kind.CUSTOM_LLDB-> customPath
        else -> null
      }
      return CPPDebugger(kind, customPath)
    }

    @JvmStatic
    fun bundledLldb() = CPPDebugger(Kind.BUNDLED_LLDB, null as File?)

    @JvmStatic
    fun bundledGdb() = CPPDebugger(Kind.BUNDLED_GDB, null as File?)

    @JvmStatic
    fun customGdb(executable: File?) = CPPDebugger(Kind.CUSTOM_GDB, executable)

    @JvmStatic
    fun customGdb(executablePath : String?) = CPPDebugger(Kind.CUSTOM_GDB, executablePath.nullize(true))

    /** The bundled GDB when no path is given, else the GDB at that path. */
    @JvmStatic
    fun bundledOrCustomGdb(executablePath: String?) = if (executablePath.isNullOrBlank()) bundledGdb() else customGdb(executablePath)

    @JvmStatic
    fun customLldb(path: String?) = CPPDebugger(Kind.CUSTOM_LLDB, path.nullize(true))

    @JvmStatic
    @ApiStatus.Experimental // still to be determined if API is stable
    fun customDebugger(customDebuggerId: String?) = CPPDebugger(Kind.CUSTOM_DEBUGGER, null, customDebuggerId)
  }

  /**
   * Stores only the file's path string, so a null file gives a null customPath.
   */
  private constructor(kind: Kind, customExecutable: File?): this(kind, customExecutable?.path)

  val gdbExecutablePath
    get() = if (kind == Kind.CUSTOM_GDB) customPath else null
  /**
   * Computed once when the instance is built; as a body property it is left out of the data class
   * equals, hashCode and copy parameters.
   */
  val gdbExecutable = gdbExecutablePath?.let { File(it) }

  /**
   * Only the custom GDB and LLDB kinds need a path; bundled and CUSTOM_DEBUGGER kinds are always
   * valid.
   */
  fun isValid(): Boolean {
    if (kind != Kind.CUSTOM_GDB && kind !=  Kind.CUSTOM_LLDB) {
      return true
    }
    return customPath != null
  }

  val validOrNull: CPPDebugger? get() = if (isValid()) this else null

  enum class Kind {
    BUNDLED_GDB, CUSTOM_GDB, BUNDLED_LLDB, CUSTOM_LLDB,
    @ApiStatus.Experimental CUSTOM_DEBUGGER;

    val isBundled: Boolean get() = this == BUNDLED_GDB || this == BUNDLED_LLDB
    val isLLDB: Boolean get() = this == BUNDLED_LLDB || this == CUSTOM_LLDB
  }
}
