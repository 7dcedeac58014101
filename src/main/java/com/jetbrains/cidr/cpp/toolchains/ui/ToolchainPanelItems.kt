package com.jetbrains.cidr.cpp.toolchains.ui

import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.isToolSetGdb
import com.jetbrains.cidr.cpp.toolchains.CustomDebuggerItem
import com.jetbrains.cidr.cpp.toolchains.DockerRosettaGDBItem
import com.jetbrains.cidr.cpp.toolchains.ToolsetGDBItem
import com.jetbrains.cidr.ui.ActionItemsComboBox
import com.jetbrains.cidr.ui.CustomEditableComboItem
import com.jetbrains.cidr.ui.getPresentablePath
import org.jetbrains.annotations.Nls
import java.io.File
import javax.swing.JTextField

/** The state a version check works on: the tool set and the item selected when it started. */
class MyState<ItemT>(val toolSet: CPPToolSet, val selectedItem: ItemT) {
  var checkedVersion: com.jetbrains.cidr.cpp.toolchains.CheckedVersion? = null
}

/** The CMake choice of a toolchain: the bundled one, or the one at [path]. */
data class SelectedCMake(val isBundled: Boolean, val path: String?)

/** An executable that comes with the IDE, shown by its title. */
data class BundledExecutable(@Nls val title: String) {
  override fun toString(): String = title
}

/** A debugger executable the user chose, with the kind of debugger it is. */
data class CustomDebuggerPath(val debuggerKind: CPPDebugger.Kind, val path: String) {
  override fun toString(): String = path
}

/**
 * The "custom LLDB" entry: choosing it lets the user type a path, starting from the LLDB found on
 * this machine when there is one.
 */
class CustomLldbItem(private val panel: ToolchainPanel, @Nls itemText: String) : CustomEditableComboItem(itemText) {
  override fun onSelected(comboBox: ActionItemsComboBox<*>) {
    super.onSelected(comboBox)
    val detected = panel.myDetectedSystemLldb.get() ?: return
    (comboBox.editor.editorComponent as? JTextField)?.text = detected.toString()
  }
}

/**
 * Orders the tool set installations: bundled ones first, then the found or typed paths by name,
 * the "custom" entry last.
 */
class SpecialComparator : Comparator<Any?> {
  private fun rank(item: Any?): Int = when (item) {
    is BundledExecutable -> 0
    is CustomEditableComboItem -> 2
    else -> 1
  }

  override fun compare(o1: Any?, o2: Any?): Int {
    val byRank = rank(o1).compareTo(rank(o2))
    return if (byRank != 0) byRank else o1.toString().compareTo(o2.toString(), ignoreCase = true)
  }
}

/**
 * The debuggers of a tool set: the bundled ones first, then the tool set's GDB, the chosen paths,
 * the "custom" entries and the debuggers of providers last.
 */
class DebuggerComboboxModel(val toolSet: CPPToolSet) : ToolchainComboBoxModel(compareBy<Any?> {
  when (it) {
    ToolchainPanel.BUNDLED_GDB_ITEM -> 0
    ToolchainPanel.BUNDLED_LLDB_ITEM -> 1
    is DockerRosettaGDBItem -> 2
    is ToolsetGDBItem -> 3
    is CustomDebuggerPath -> 4
    is CustomEditableComboItem -> 98
    is CustomDebuggerItem -> 99
    else -> 20
  }
}) {
  override fun isToolsetFile(file: File): Boolean = toolSet.isToolSetGdb(file)

  override fun hasToolTipText(item: Any?): Boolean = item is ToolsetGDBItem || item is CustomDebuggerPath

  override fun getToolTipText(item: Any?): String? = when (item) {
    is ToolsetGDBItem -> (item.value as? File)?.getPresentablePath()
    is CustomDebuggerPath -> File(item.path).getPresentablePath()
    else -> null
  }
}
