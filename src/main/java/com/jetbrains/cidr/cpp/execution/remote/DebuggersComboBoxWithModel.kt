package com.jetbrains.cidr.cpp.execution.remote

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import java.awt.Component
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JList

/**
 * A combo box of the debuggers a run configuration can use: the bundled GDB, the bundled LLDB (when [withBundledLldb]),
 * the debuggers of the configured toolchains (when [withToolchains]) and the debugger last chosen.
 */
class DebuggersComboBoxWithModel @JvmOverloads constructor(
  private val project: Project?,
  private val withToolchains: Boolean = true,
  private val withBundledLldb: Boolean = true
) {
  private val model = DefaultComboBoxModel<DebuggerData>()
  private val combo = ComboBox(model)

  val component: ComponentWithBrowseButton<JComboBox<*>> = ComponentWithBrowseButton(combo)

  init {
    combo.renderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component =
        super.getListCellRendererComponent(list, (value as? DebuggerData)?.let { presentableName(it) } ?: value, index, isSelected, cellHasFocus)
    }
    resetModel(DebuggerData())
  }

  fun getCombo(): JComboBox<*> = combo

  /** The chosen debugger; the default bundled one when nothing is chosen. */
  val selectedDebugger: DebuggerData
    @JvmName("selectedDebugger") get() = combo.selectedItem as? DebuggerData ?: DebuggerData()

  fun getSelectedDebugger(): DebuggerData = selectedDebugger

  /** Fills the list anew and selects [data], adding it when it is none of the listed debuggers. */
  fun resetModel(data: DebuggerData) {
    val items = mutableListOf(DebuggerData(DebuggerSourceKind.Bundle(CPPDebugger.Kind.BUNDLED_GDB)))
    if (withBundledLldb) items.add(DebuggerData(DebuggerSourceKind.Bundle(CPPDebugger.Kind.BUNDLED_LLDB)))
    if (withToolchains) {
      CPPToolchains.getInstance().toolchains.mapTo(items) {
        DebuggerData(DebuggerSourceKind.Toolchain(it.name, it.debuggerKind.isLLDB))
      }
    }
    if (data !in items) items.add(data)
    model.removeAllElements()
    items.forEach { model.addElement(it) }
    model.selectedItem = data
  }

  private fun presentableName(data: DebuggerData): String = when (val kind = data.kind) {
    is DebuggerSourceKind.Bundle ->
      CLionExecutionBundle.message(if (kind.isLLDB) "remote.debuggers.bundled.lldb" else "remote.debuggers.bundled.gdb")
    is DebuggerSourceKind.External -> kind.path
    is DebuggerSourceKind.Toolchain -> CLionExecutionBundle.message("remote.debuggers.toolchain", kind.toolchainName ?: "")
  }
}
