package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration

/**
 * How a [DapDriver] starts its debug adapter and what it sends in the launch and attach requests.
 */
abstract class DapDriverConfiguration(
  val project: Project,
  val adapterId: String,
  private val elevated: Boolean,
  private val isEmulateTerminal: Boolean,
  private val startRequestType: DapRequestType,
  val isPythonBased: Boolean = false,
) : DebuggerDriverConfiguration() {

  /**
   * Shown as the console prompt of the driver.
   */
  open val driverName: String
    get() = adapterId

  /**
   * Whether pending requests may be cancelled when the caller gives up on them.
   */
  open val allowRequestCancellation: Boolean
    get() = false

  /**
   * Whether the debuggee is resumed after the adapter stops it on attach.
   */
  open val isContinueAfterAttachNeeded: Boolean
    get() = false

  /**
   * The name of the debug process, used for the threads the driver starts.
   */
  open fun getDebugProcessName(): String = "DAP debugger ($adapterId)"

  open fun getUseSingleThreadStepping(): Boolean = false

  fun getStartRequestType(): DapRequestType = startRequestType

  /**
   * Whether the "request" entry of the launch options decides between launch and attach.
   */
  open fun takeRequestTypeFromDapOptions(): Boolean = false

  override fun isElevated(): Boolean = elevated

  override fun emulateTerminal(): Boolean = isEmulateTerminal

  open fun supportsTerminalEmulation(): Boolean = true

  @Throws(ExecutionException::class)
  override fun createDriver(handler: DebuggerDriver.Handler, architectureType: ArchitectureType): DebuggerDriver =
    DapDriver(handler, this, architectureType)

  @Throws(ExecutionException::class)
  abstract fun getDapLaunchOptions(inferiorCmd: GeneralCommandLine): Map<String, Any>

  @Throws(ExecutionException::class)
  abstract fun getDapAttachOptions(pid: Int): Map<String, Any>

  @Throws(ExecutionException::class)
  abstract fun getDapAttachOptions(inferiorCmd: GeneralCommandLine): Map<String, Any>

  @Throws(ExecutionException::class)
  abstract fun getCommunicationMethod(): DapCommunicationMethod
}
