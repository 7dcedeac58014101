/*
 * Swing form for the core dump run configuration: a debugger combo box, core dump and symbol file
 * path fields with browse buttons, and a path mapping table, laid out as a two-column GridBag.
 * createEditor builds and stores every widget, so it must run before resetEditorFrom or
 * applyEditorTo, which read the lateinit fields. resetEditorFrom copies the configuration's
 * debugger data and parameters into the widgets. applyEditorTo goes the other way and replaces the
 * configuration's parameters with a new object built from the widget contents. The symbol file
 * field's placeholder follows the chosen debugger and is refreshed each time the combo box fires
 * an action.
 */
package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.AddEditRemovePanel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.GridBag
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.execution.remote.DebuggersComboBoxWithModel
import com.jetbrains.cidr.cpp.execution.remote.createPathMappingsComponent
import com.jetbrains.cidr.execution.debugger.remote.CidrRemotePathMapping
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel

class CidrCoreDumpRunConfigurationEditor : SettingsEditor<CidrCoreDumpRunConfiguration>() {
  /**
   * All four widgets are assigned only in createEditor; touching them earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var debuggersComboBox: DebuggersComboBoxWithModel
  private lateinit var coreDump: TextFieldWithBrowseButton
  private lateinit var symbolFile: TextFieldWithBrowseButton
  private lateinit var pathMappingsTable: AddEditRemovePanel<CidrRemotePathMapping>

  override fun resetEditorFrom(s: CidrCoreDumpRunConfiguration) {
    debuggersComboBox.resetModel(s.debuggerData)
    symbolFile.text = s.params.symbolFile
    coreDump.text = s.params.coreDump
    pathMappingsTable.data = s.params.pathMappings
  }

  override fun applyEditorTo(s: CidrCoreDumpRunConfiguration) {
    val debuggerData = debuggersComboBox.selectedDebugger
    s.debuggerData = debuggerData
    // params is rebuilt, not mutated, from the three widget values in the order core dump, symbol
    // file, mappings.
    s.params = CidrCoreDumpDebugParameters(coreDump.text, symbolFile.text, pathMappingsTable.data)
  }

  override fun createEditor(): JComponent {
    val panel = JPanel(GridBagLayout())
    // Column 0 holds labels with a right inset of 10 and a bottom inset of 4; column 1 gets all
    // the horizontal weight, so fields stretch with the dialog.
    var g = GridBag()
      .setDefaultFill(GridBagConstraints.BOTH).setDefaultAnchor(GridBagConstraints.CENTER).setDefaultWeightX(1, 1.0).setDefaultInsets(0, JBUI.insets(0, 0, 4, 10))
      .setDefaultInsets(1, JBUI.insetsBottom(4))

    debuggersComboBox = DebuggersComboBoxWithModel(null, false)
    // The debugger row gets a bottom inset of 12 to set it apart from the file fields below it.
    panel.add(JBLabel(CLionExecutionBundle.message("remote.debuggers.combobox.debugger")), g.nextLine().next().insetBottom(12))
    panel.add(debuggersComboBox.component, g.next().insetBottom(12))

    panel.add(JBLabel(CLionExecutionBundle.message("coredump.coredump")), g.nextLine().next())
    coreDump = TextFieldWithBrowseButton()
    coreDump.addBrowseFolderListener(CLionExecutionBundle.message("coredump.coredump.select"), null, null,
                                     FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor())
    // coverLine makes the field span the rest of the row.
    panel.add(coreDump, g.next().coverLine())

    panel.add(JBLabel(CLionExecutionBundle.message("coredump.symbolFile")), g.nextLine().next())
    symbolFile = TextFieldWithBrowseButton()
    symbolFile.addBrowseFolderListener(CLionExecutionBundle.message("coredump.symbolFile.select"), null, null,
                                       FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor())
    // Runs once here so the initial placeholder matches the starting debugger, then again on every
    // combo action; symbolFile must already be assigned because the update reads its text field.
    updateSymbolFileFieldEmptyText()
    debuggersComboBox.combo.addActionListener {
      updateSymbolFileFieldEmptyText()
    }
    panel.add(symbolFile, g.next().coverLine())
    // The label and then the table each take a full row of their own, so the table spans both
    // columns.
    panel.add(JBLabel(CLionExecutionBundle.message("gdbRemote.pathMappings")), g.nextLine().next().coverLine().insetTop(4))
    pathMappingsTable = createPathMappingsComponent(CLionExecutionBundle.message("gdbRemote.pathMappings.build"))
    panel.add(pathMappingsTable, g.nextLine().coverLine().insetBottom(12))

    return panel
  }

  /**
   * The cast exposes emptyText, the grey hint drawn while the field is empty.
   */
  private fun updateSymbolFileFieldEmptyText() {
    (symbolFile.textField as JBTextField).emptyText.text =
      if (debuggersComboBox.selectedDebugger.isLLDB) {
        CLionExecutionBundle.message("coredump.symbolFile.emptyText")
      } else {
        ""
      }
  }
}
