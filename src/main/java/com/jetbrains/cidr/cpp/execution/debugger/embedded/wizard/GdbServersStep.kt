/*
 * Wizard step that shows the settings panel of the gdb server matching the wizard's debug probe
 * and, on finish, writes the entered values into a custom gdb server run configuration. _init
 * picks the server and builds its panel, which _commit applies to the wizard state before filling
 * and registering the configuration. _init must run first, since later calls read the lateinit
 * gdbServer.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.ide.wizard.StepAdapter
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType
import com.jetbrains.cidr.cpp.execution.debugger.embedded.custom.CustomGdbServerRunConfiguration
import javax.swing.JComponent
import kotlin.random.Random
import kotlin.random.nextInt

@Suppress("TrailingComma")
class GdbServersStep(val wizard: GdbServerWizard, private val cfg: RunnerAndConfigurationSettings) : StepAdapter() {
  override fun getComponent(): JComponent = component

  private var dialogPanel: DialogPanel? = null

  private lateinit var gdbServer: GdbServer

  private var preferredFocusedComponent: JComponent? = null

  private val component = BorderLayoutPanel()


  override fun _init() {
    super._init()
    // The wizard state's debugProbe holds the server id, so that choice decides the panel,
    // executable, connection string and help id.
    gdbServer = GdbServer.byId(wizard.state.debugProbe)
    dialogPanel = gdbServer.getDialogPanel(wizard)
    component.addToCenter(dialogPanel!!)
    // Focus goes to the first Tree in the panel, or nowhere if it has none.
    preferredFocusedComponent =
      ComponentUtil.findComponentsOfType(dialogPanel, Tree::class.java).elementAtOrNull(0)
  }


  override fun _commit(finishChosen: Boolean) {
    dialogPanel?.apply()
    if (finishChosen) {
      val embedCfg = cfg.configuration as CustomGdbServerRunConfiguration

      // Fall back to a random port when the entered one is not a number
      val port = wizard.state.remotePort.toIntOrNull() ?: Random.nextInt(PORT_RANGE)
      embedCfg.name = wizard.state.configurationName
      // The same port feeds both gdb's remote string and the server's connection string, so both
      // sides use one port.
      embedCfg.gdbRemoteString = "tcp::$port"
      embedCfg.serverExecutable = gdbServer.getGdbserverExe(wizard.state)
      embedCfg.programParameters = gdbServer.generateConnectionString(wizard.state, port)
      // The options store a different DownloadType enum, so the constant is mapped by name;
      // valueOf throws if that name is missing here.
      embedCfg.downloadType = DownloadType.valueOf(wizard.state.downloadType.name)
      embedCfg.resetCommand = gdbServer.getResetCommand()
      ApplicationManager.getApplication().runWriteAction {
        val runManager = RunManager.getInstance(
          wizard.project)
        runManager.addConfiguration(cfg)
        // Making it stable keeps it as a permanent run configuration instead of a temporary one.
        runManager.makeStable(cfg)
        runManager.selectedConfiguration = cfg
      }
    }
    // This runs whether or not finish was chosen, so the next _init builds a fresh panel.
    component.removeAll()
    dialogPanel = null
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    return preferredFocusedComponent
  }

  override fun getHelpId(): String {
    return "embedded.gdbserver.wizard." + gdbServer.id
  }


}
