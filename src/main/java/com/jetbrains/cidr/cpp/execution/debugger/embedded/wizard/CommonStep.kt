/*
 * Builds the form for a custom GDB server run configuration and writes the result into both
 * GdbWizardOptions and the configuration when the step is committed. The panel is built as soon as
 * the object is created, and its bindings copy field values into state only when apply is called.
 * Listeners on the server and target combos keep the location field and binaryEditor in step with
 * the choice the user makes. _commit first applies the panel, then checks the executable and the
 * port, runs gatherData under a progress dialog, and last copies target, debugger, executable and
 * storage settings onto cfg.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.execution.impl.RunConfigurationStorageUi
import com.intellij.ide.wizard.CommitStepException
import com.intellij.ide.wizard.StepAdapter
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.ComboboxSpeedSearch
import com.intellij.ui.components.fields.IntegerField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.EMPTY_LABEL
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.Gaps
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.embedded.EmbeddedBundle
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.embedded.custom.CustomGdbServerRunConfiguration
import com.jetbrains.cidr.cpp.execution.gdbserver.DownloadType
import com.jetbrains.cidr.cpp.execution.remote.DebuggersComboBoxWithModel
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import com.jetbrains.cidr.execution.BuildTargetData
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfigurationExecutableEditor
import java.io.File
import javax.swing.JComponent
import javax.swing.JLabel

class CommonStep(val project: Project,
                 val state: GdbWizardOptions,
                 private val cfg: RunnerAndConfigurationSettings): StepAdapter() {

  private lateinit var debugProbeSelector: ComboBox<GdbServer>
  private lateinit var targetSelector: ComboBox<String>
  private lateinit var hintLabel: JLabel
  private lateinit var debuggersCombo: DebuggersComboBoxWithModel
  private lateinit var executableTextField: TextFieldWithBrowseButton
  
  private lateinit var storageUI: RunConfigurationStorageUi

  private lateinit var portField: IntegerField

  /**
   * The cast runs during construction, so a cfg holding any other configuration type fails with
   * ClassCastException before the panel exists.
   */
  private val runConfiguration = cfg.configuration as CustomGdbServerRunConfiguration
  /**
   * binaryEditor supplies the executable combo shown below; onTargetSelected keeps its run target
   * matched to targetSelector.
   */
  @Suppress("UNCHECKED_CAST")
  private val binaryEditor = CidrRunConfigurationExecutableEditor<CidrBuildConfiguration, CidrBuildTarget<CidrBuildConfiguration>, CLionRunConfiguration<CidrBuildConfiguration, CidrBuildTarget<CidrBuildConfiguration>>, CidrBuildConfigurationHelper<CidrBuildConfiguration, CidrBuildTarget<CidrBuildConfiguration>>>(
    project, runConfiguration.helper as CidrBuildConfigurationHelper<CidrBuildConfiguration, CidrBuildTarget<CidrBuildConfiguration>>, runConfiguration.helper.hasTargetsInSeveralProjects())

  /**
   * Property initializers run in declaration order, so runConfiguration and binaryEditor must be
   * set before this block uses them, and every lateinit UI field is assigned here.
   */
  private val commonPanel = panel {
    // Name
    row(EmbeddedBundle.message("label.name.config")) {
      // Seeding state before binding makes the text field start with the existing configuration
      // name.
      state.configurationName = cfg.name
      textField()
        .bindText(state::configurationName)
        .customGaps()
        .horizontalAlign(HorizontalAlign.FILL)
      storageUI = RunConfigurationStorageUi(project) { }
      cell(storageUI.createComponent())
    }

    row(EmbeddedBundle.message("label.gdb.server.type")) {
      // The getter turns the stored id into a GdbServer, and the setter stores its id, or an empty
      // string when nothing is selected.
      debugProbeSelector = comboBox(GdbServer.values().toList())
        .bindItem({ GdbServer.byId(state.debugProbe) }, { state.debugProbe = it?.id ?: "" })
        .component
      // refresh the location field for the newly chosen server
      debugProbeSelector.addItemListener { updateExecutableField() }
    }
    indent {
      row(EmbeddedBundle.message("label.location")) {
        // Locations are stored per server id, and both accessors read debugProbeSelector when they
        // run, so on apply the text is saved under whichever server is selected at that moment.
        executableTextField = textFieldWithBrowseButton()
          .bindText({ state.gdbserverLocations[debugProbeSelector.item.id] ?: "" },
                    { state.gdbserverLocations[debugProbeSelector.item.id] = it })
          .customGaps()
          .horizontalAlign(HorizontalAlign.FILL)
          .component
      }
      row(EMPTY_LABEL) {
        // The "." text is only a placeholder, since updateExecutableField replaces it with the
        // expected executable name.
        hintLabel = label(".").customize(Gaps(0, 6, 6, 0)).component.apply {
          foreground = JBUI.CurrentTheme.ContextHelp.FOREGROUND
        }
      }
    }
    separator()

    row(EmbeddedBundle.message("label.gdb")) {
      debuggersCombo = DebuggersComboBoxWithModel(project)
      cell(debuggersCombo.component)
        .horizontalAlign(HorizontalAlign.FILL)
    }

    // Build target
    row(EmbeddedBundle.message("label.target")) {
      // The items are plain target names, so state.targetValue stores a name and falls back to an
      // empty string when nothing is selected.
      targetSelector = comboBox(runConfiguration.helper.targets.map { it.name })
        .customGaps()
        .horizontalAlign(HorizontalAlign.FILL)
        .bindItem({ state.targetValue }, { state.targetValue = it ?: "" })
        .component

      // keeps binaryEditor in sync with the selected target
      targetSelector.addItemListener { onTargetSelected(targetSelector.item) }

      // This call syncs binaryEditor with the item selected at build time, because the listener
      // only reacts to later changes.
      onTargetSelected(targetSelector.item)

      ComboboxSpeedSearch(targetSelector)
    }

    // Executable
    row(EmbeddedBundle.message("label.executable")) {
      cell(binaryEditor.comboboxWithBrowseButton)
        .horizontalAlign(HorizontalAlign.FILL)
      ComboboxSpeedSearch(binaryEditor.comboboxWithBrowseButton.comboBox)
    }

    separator()

    // The selected radio button is bound to state.downloadType as a DownloadType value.
    buttonsGroup {
      row(EmbeddedBundle.message("gdb.servers.wizard.download.binary")) {
        radioButton(CLionExecutionBundle.message("gdbserver.download.type.ALWAYS"), DownloadType.ALWAYS)
          .customize(Gaps(5, 3, 5, 10))
        radioButton(CLionExecutionBundle.message("gdbserver.download.type.UPDATED_ONLY"), DownloadType.UPDATED_ONLY)
        radioButton(CLionExecutionBundle.message("gdbserver.download.type.NONE"), DownloadType.NONE)
      }
    }.bind(state::downloadType)

    row(EmbeddedBundle.message("label.tcp.ip.port")) {
      // An empty field is allowed and shows the auto-port hint, while typed values are limited to
      // PORT_RANGE.
      portField = IntegerField(null, PORT_RANGE.first, PORT_RANGE.last).apply {
        emptyText.text = EmbeddedBundle.message("port.number.auto")
      }
      cell(portField)
        .bindText(state::remotePort)
        .customGaps()
    }
  }

  override fun _init() {
    super._init()
    // Fills the location field for the server that is selected when the step initializes.
    updateExecutableField()
  }

  /**
   * When no location is saved for the server, a blocking search finds its default one, and the
   * result goes straight into the text field while state still holds nothing. For example, a first
   * visit with an empty map triggers the search, and a saved path skips it.
   */
  private fun updateExecutableField() {
    val gdbServer = debugProbeSelector.item

    var location = state.gdbserverLocations[gdbServer.id]

    if (location.isNullOrBlank()) {
      // The false argument makes this search non-cancellable, so the dialog stays until
      // findDefaultLocation returns.
      ProgressManager.getInstance().runProcessWithProgressSynchronously({
                                                                          location = gdbServer.findDefaultLocation()
                                                                        }, EmbeddedBundle.message("progress.title.looking.for.installed.utility"), false, project)
    }

    executableTextField.textField.text = location
    hintLabel.text = EmbeddedBundle.message("expected.gdbserver.name", gdbServer.defaultServerExecutableName)
  }

  private fun <T: JComponent> Cell<T>.customGaps(): Cell<T> = customize(Gaps(5, 3, 5, 3))

  /**
   * The text is accepted if it names an executable file, is found on PATH, or on Windows resolves
   * through findExecutableInWindowsPath. Otherwise it is rejected.
   */
  private fun serverExecutableExists(): Boolean {
    val file = File(executableTextField.text)

    if (file.canExecute())
      return true

    if (PathEnvironmentVariableUtil.findInPath(executableTextField.text) != null)
      return true

    if (SystemInfo.isWindows && PathEnvironmentVariableUtil.findExecutableInWindowsPath(executableTextField.text, null) != null)
      return true

    return false
  }

  /**
   * A null name is ignored. Any other target is looked up under the project's name.
   */
  fun onTargetSelected(targetName: String?) {
    if (targetName != null) {
      binaryEditor.onTargetSelected(runConfiguration.helper.findRunTarget(BuildTargetData(project.name, targetName)))
    }
  }

  override fun _commit(finishChosen: Boolean) {
    // The panel is applied first so that state holds the edited values before any check can throw.
    // A CommitStepException keeps the wizard on this step and shows its message.
    commonPanel.apply()
    if (StringUtil.isEmptyOrSpaces(executableTextField.text))
      throw CommitStepException(CLionExecutionBundle.message("gdbserver.executable.not.specified"))

    if (!serverExecutableExists())
      throw CommitStepException(CLionExecutionBundle.message("gdbserver.wrong.executable"))

    // An empty port means auto and skips the check. A value such as one above PORT_RANGE.last, or
    // text that is not a number, throws.
    if (portField.text.isNotEmpty()) {
      portField.text.toIntOrNull().let {
        if (it == null || !PORT_RANGE.contains(it)) {
          throw CommitStepException(EmbeddedBundle.message("please.enter.port.number", PORT_RANGE.first, PORT_RANGE.last))
        }
      }
    }

    // The true argument makes this progress dialog cancellable. gatherData runs only after every
    // check has passed.
    ProgressManager.getInstance().runProcessWithProgressSynchronously({
      debugProbeSelector.item.gatherData(project, state)
    }, EmbeddedBundle.message("progress.title.loading.devices"), true, project)

    (cfg.configuration as CustomGdbServerRunConfiguration).apply {
      // The configuration name is passed as null, and only the project name and the selected
      // target are set.
      targetAndConfigurationData = BuildTargetAndConfigurationData(project.name, targetSelector.item, null)
      debuggerData = debuggersCombo.getSelectedDebugger()
      @Suppress("UNCHECKED_CAST")
      binaryEditor.applyEditorTo(this as CLionRunConfiguration<CidrBuildConfiguration, CidrBuildTarget<CidrBuildConfiguration>>)
    }
    // Storage options go into cfg only after the run configuration fields have been written.
    storageUI.apply(cfg)
  }

  override fun getComponent(): JComponent = commonPanel
}
