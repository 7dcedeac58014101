package com.jetbrains.cidr.packagemanager.vcpkg.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.execution.ProcessCommandLineBuilder

/**
 * The console of one package manager: every command line it runs and that command's output. The
 * output of each run is also kept under the run's execution id, so the full output of a failed run
 * can be shown again.
 */
class VcpkgConsoleViewImpl(project: Project, val packageManager: VCPKGPackageManager) : ConsoleViewImpl(project, true) {
  private val outputs = LinkedHashMap<Long, StringBuilder>()
  private var currentOutput: StringBuilder? = null

  /** Whether the console is shown. */
  @Volatile
  var isShown: Boolean = false
    private set

  fun printCommandLine(commandLine: String) {
    print("> $commandLine\n", ConsoleViewContentType.SYSTEM_OUTPUT)
  }

  /** What is printed from now on belongs to the run of [builder]. */
  fun linkCommandLine(builder: ProcessCommandLineBuilder) {
    val id = builder.executionId ?: return
    synchronized(outputs) {
      currentOutput = outputs.getOrPut(id) { StringBuilder() }
    }
  }

  override fun print(text: String, contentType: ConsoleViewContentType) {
    super.print(text, contentType)
    synchronized(outputs) {
      currentOutput?.append(text)
    }
  }

  /** Shows the console with only the output of the run [executionId]. */
  fun restoreExecutionId(executionId: Long) {
    val output = synchronized(outputs) { outputs[executionId]?.toString() } ?: return
    clear()
    super.print(output, ConsoleViewContentType.NORMAL_OUTPUT)
    showConsole()
  }

  fun showConsole() {
    isShown = true
  }

  fun hideConsole() {
    isShown = false
  }
}
