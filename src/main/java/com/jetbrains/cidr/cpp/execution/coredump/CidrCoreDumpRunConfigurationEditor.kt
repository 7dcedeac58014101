/*
 * Provides the settings form for a core dump run configuration. `createEditor` builds the widgets
 * and assigns every `lateinit` field, so it must run before `resetEditorFrom` or `applyEditorTo`.
 * `resetEditorFrom` copies the stored debugger, the three paths and the mappings into the widgets,
 * and `applyEditorTo` reads them back into a new parameters object. The hint in the symbol file
 * field follows the debugger choice: it is refreshed once at build time and again on each combo
 * box action.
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
     * These fields are assigned only in `createEditor`; touching them earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var debuggersComboBox: DebuggersComboBoxWithModel
    private lateinit var coreDump: TextFieldWithBrowseButton
    private lateinit var symbolFile: TextFieldWithBrowseButton
    private lateinit var sysroot: TextFieldWithBrowseButton
    private lateinit var pathMappingsTable: AddEditRemovePanel<CidrRemotePathMapping>

    override fun resetEditorFrom(s: CidrCoreDumpRunConfiguration) {
        debuggersComboBox.resetModel(s.debuggerData)

        coreDump.text = s.params.coreDump
        symbolFile.text = s.params.symbolFile
        sysroot.text = s.params.sysroot
        // The configuration's mapping list is handed straight to the table.
        pathMappingsTable.data = s.params.pathMappings
    }

    override fun applyEditorTo(s: CidrCoreDumpRunConfiguration) {
        val data = debuggersComboBox.selectedDebugger
        // The selected debugger is written back as it stands, with no validation.
        s.debuggerData = data

        val coreDump = coreDump.text
        val symbolFile = symbolFile.text
        val sysroot = sysroot.text
        val pathMappings = pathMappingsTable.data
        // The parameters are replaced as a whole rather than changed in place. Text is taken as
        // typed, so empty fields reach the debug process as empty strings, which it treats as "no
        // symbol file" or "no sysroot".
        s.params = CidrCoreDumpDebugParameters(
            coreDump,
            symbolFile,
            sysroot,
            pathMappings
        )
    }

    override fun createEditor(): JComponent {
        val panel = JPanel(GridBagLayout())

        // Two columns: column 0 holds labels with a 4px bottom and 10px right inset, and column 1
        // holds fields with a 4px bottom inset. Only column 1 has horizontal weight 1.0, so only
        // the fields widen when the dialog grows.
        val g = GridBag()
            .setDefaultFill(GridBagConstraints.BOTH)
            .setDefaultAnchor(GridBagConstraints.CENTER)
            .setDefaultWeightX(1, 1.0)
            .setDefaultInsets(0, JBUI.insets(0, 0, 4, 10))
            .setDefaultInsets(1, JBUI.insetsBottom(4))

        // Debugger choice
        debuggersComboBox = DebuggersComboBoxWithModel(null, false, false)
        // `nextLine().next()` starts a new row at the label column; the 12px bottom inset sets the
        // debugger row apart from the path rows.
        panel.add(
          JBLabel(CLionExecutionBundle.message("remote.debuggers.combobox.debugger")),
          g.nextLine().next().insetBottom(12)
        )
        panel.add(debuggersComboBox.component, g.next().insetBottom(12))

        // CoreDump path
        panel.add(
          JBLabel(CLionExecutionBundle.message("coredump.coredump")),
          g.nextLine().next()
        )
        coreDump = TextFieldWithBrowseButton()
        // The chooser accepts exactly one file and excludes jars.
        coreDump.addBrowseFolderListener(
          CLionExecutionBundle.message("coredump.coredump.select"), null, null,
          FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
        )
        // `coverLine` stretches the field over the rest of the row.
        panel.add(coreDump, g.next().coverLine())

        // Symbol file path
        panel.add(
          JBLabel(CLionExecutionBundle.message("coredump.symbolFile")),
          g.nextLine().next()
        )
        symbolFile = TextFieldWithBrowseButton()
        symbolFile.addBrowseFolderListener(
          CLionExecutionBundle.message("coredump.symbolFile.select"), null, null,
          FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
        )
        // This first call sets the hint for the initial selection; the listener keeps it current
        // afterwards. Both must come after `symbolFile` is assigned, because the update writes to
        // that field.
        updateSymbolFileFieldEmptyText()
        debuggersComboBox.getCombo().addActionListener { updateSymbolFileFieldEmptyText() }
        panel.add(symbolFile, g.next().coverLine())

        // Sysroot path
        panel.add(
          JBLabel(CLionExecutionBundle.message("coredump.sysroot")),
          g.nextLine().next()
        )
        sysroot = TextFieldWithBrowseButton()
        // A folder descriptor is used because the sysroot is a directory, unlike the two file
        // fields above.
        sysroot.addBrowseFolderListener(
          CLionExecutionBundle.message("coredump.sysroot.select"), null, null,
          FileChooserDescriptorFactory.createSingleFolderDescriptor()
        )
        panel.add(sysroot, g.next().coverLine())

        // Path mappings
        panel.add(
          JBLabel(CLionExecutionBundle.message("gdbRemote.pathMappings")),
          g.nextLine().next().coverLine().insetTop(4)
        )

        // This message becomes the label of the extra button in the mappings component.
        val additionalButton = CLionExecutionBundle.message("gdbRemote.pathMappings.build")
        pathMappingsTable = createPathMappingsComponent(additionalButton)
        // The table gets its own full-width row below its label, with a 12px bottom inset.
        panel.add(pathMappingsTable, g.nextLine().coverLine().insetBottom(12))

        return panel
    }

    private fun updateSymbolFileFieldEmptyText() {
        val debuggerData = debuggersComboBox.selectedDebugger
        // Only LLDB gets a hint text. For any other debugger the hint is cleared, so an LLDB hint
        // does not remain after switching. The cast assumes the field's inner text field is a
        // `JBTextField`.
        if (debuggerData.isLLDB) {
            (symbolFile.textField as JBTextField)
                .emptyText.text = CLionExecutionBundle.message("coredump.symbolFile.emptyText")
        } else {
            (symbolFile.textField as JBTextField).emptyText.text = ""
        }
    }
}
