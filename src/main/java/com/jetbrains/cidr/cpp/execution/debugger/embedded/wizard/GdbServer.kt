package com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.cpp.embedded.EmbeddedBundle
import com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard.GdbWizardOptions.Companion.TransportInterface
import javax.swing.tree.DefaultMutableTreeNode

/** The TCP ports the wizard lets a GDB server listen on (no privileged ports). */
val PORT_RANGE: IntRange = 1025..65535

/**
 * A GDB server (debug probe software) the wizard can set up; [id] is what [GdbWizardOptions.debugProbe] stores.
 */
enum class GdbServer(val id: String, private val displayName: String, val defaultServerExecutableName: String) {
  JLINK("jlink", "SEGGER J-Link", "JLinkGDBServerCL") {
    override fun connectionArguments(state: GdbWizardOptions, port: Int): List<String> =
      listOf("-if", state.interfaceType.name, "-speed", state.frequency.ifEmpty { "auto" }) +
      device("-device", state) + listOf("-port", port.toString(), "-nogui")
  },
  PYOCD("pyocd", "pyOCD", "pyocd") {
    override fun connectionArguments(state: GdbWizardOptions, port: Int): List<String> =
      listOf("gdbserver", "--port", port.toString()) + device("--target", state) +
      (if (state.frequency.isEmpty()) emptyList() else listOf("--frequency", state.frequency))

    override fun getResetCommand(): String = "monitor reset halt"
  };

  /** The server's arguments for the choices in [state], listening for gdb on [port]. */
  protected abstract fun connectionArguments(state: GdbWizardOptions, port: Int): List<String>

  protected fun device(option: String, state: GdbWizardOptions): List<String> =
    if (state.selectedDeviceName.isEmpty()) emptyList() else listOf(option, state.selectedDeviceName)

  /** The command line of the server, quoted where an argument holds a space. */
  fun generateConnectionString(state: GdbWizardOptions, port: Int): String =
    connectionArguments(state, port).joinToString(" ") { if (it.contains(' ')) "\"$it\"" else it }

  /** The location entered for this server, else its executable's name (found in PATH). */
  fun getGdbserverExe(state: GdbWizardOptions): String =
    state.gdbserverLocations[id]?.takeIf { it.isNotBlank() } ?: defaultServerExecutableName

  /** The path of the server's executable found in PATH, null when it is not there. */
  fun findDefaultLocation(): String? = PathEnvironmentVariableUtil.findInPath(defaultServerExecutableName)?.path

  /**
   * Loads the devices the server's page offers into [state]: the tree of known devices (the one named so far) and
   * the selected device.
   */
  @Suppress("UNUSED_PARAMETER")
  fun gatherData(project: Project, state: GdbWizardOptions) {
    val root = DefaultMutableTreeNode()
    state.selectedDevice = state.selectedDeviceName.takeIf { it.isNotEmpty() }?.let { Device(it) }
    state.selectedDevice?.let { root.add(DefaultMutableTreeNode(it)) }
    state.devicesTree = root
  }

  /** The gdb command that resets the target through this server. */
  open fun getResetCommand(): String = "monitor reset"

  /** The server's page of the wizard: the probe interface, its speed and the target device. */
  fun getDialogPanel(wizard: GdbServerWizard): DialogPanel = panel {
    val state = wizard.state
    row(EmbeddedBundle.message("label.gdb.server.interface")) {
      comboBox(TransportInterface.values().toList())
        .bindItem({ state.interfaceType }, { state.interfaceType = it ?: TransportInterface.SWD })
    }
    row(EmbeddedBundle.message("label.gdb.server.speed")) {
      textField().bindText(state::frequency)
    }
    row(EmbeddedBundle.message("label.gdb.server.device")) {
      textField().bindText(state::selectedDeviceName)
    }
  }

  override fun toString(): String = displayName

  companion object {
    /** The server stored under [id]; the first one when none is (a new wizard stores ""). */
    @JvmStatic
    fun byId(id: String): GdbServer = values().firstOrNull { it.id == id } ?: values().first()
  }
}
