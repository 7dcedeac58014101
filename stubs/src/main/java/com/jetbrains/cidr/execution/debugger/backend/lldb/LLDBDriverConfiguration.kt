// Stand-in for the debugger back end's LLDBDriverConfiguration: the LLDB the debugger would start;
// there is no bundled LLDB here, and its version is read only by a running debugger back end.
package com.jetbrains.cidr.execution.debugger.backend.lldb

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisLoader
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader
import java.io.File
import java.nio.file.Path

open class LLDBDriverConfiguration : DebuggerDriverConfiguration() {
  private var myCustomLLDBPath: String? = null

  fun setCustomLLDBPath(path: String?) {
    myCustomLLDBPath = path
  }

  /** The LLDB to start instead of the bundled one, if any. */
  val customLLDBPath: String? get() = myCustomLLDBPath

  open fun readToolVersion(): ToolVersion? = null

  /** The name of the debugger the driver runs, as lists and prompts show it. */
  open fun getDriverName(): String = "LLDB"

  /** Starts LLDB; there is no LLDB the back end could start here. */
  @Throws(ExecutionException::class)
  override fun createDriver(handler: DebuggerDriver.Handler, architectureType: ArchitectureType): LLDBDriver =
    throw ExecutionException("LLDB is not available")

  @Throws(ExecutionException::class)
  override fun createDriverCommandLine(driver: DebuggerDriver, architectureType: ArchitectureType): GeneralCommandLine =
    throw ExecutionException("LLDB is not available")

  /** The path of a source file as the project model knows it; as given here. */
  open fun convertToProjectModelPath(absolutePath: String?): String? = absolutePath

  open fun disableASLR(): Boolean = false

  /** Whether the driver renders STL containers with its own renderers. */
  open fun useSTLRenderers(): Boolean = true

  /** The LLDB framework the driver loads; there is no bundled LLDB here. */
  @Throws(ExecutionException::class)
  protected open fun getLLDBFrameworkFile(architectureType: ArchitectureType): File =
    throw ExecutionException("LLDB is not available")

  /** Whether the driver loads natvis renderers; DISABLED leaves natvis out of the session. */
  enum class NatvisMode { ENABLED, DISABLED }

  open val natvisMode: NatvisMode get() = NatvisMode.ENABLED

  /** Feeds natvis files to the driver. */
  open val natvisLoader: NatvisLoader get() = LLDBNatvisLoader

  companion object {
    @JvmStatic
    fun hasBundledLLDB(): Boolean = false
  }
}

/** The LLDB installed on this machine, as the debugger back end finds it; none is found here. */
fun findSystemLldb(): Path? = null
