package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.ui.DocumentAdapter
import com.intellij.util.ui.showingScope
import com.jetbrains.cidr.cpp.toolchains.Checker
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.io.File
import javax.swing.JTextField
import javax.swing.event.DocumentEvent

/** Tells the page that a toolchain's name was edited. */
class ToolchainPanelNameListener(private val panel: ToolchainPanel) : DocumentAdapter() {
  override fun textChanged(e: DocumentEvent) {
    panel.nameChangedListener(panel)
  }
}

/** An edited environment file changes what the tools see: they are checked again. */
class ToolchainPanelEnvironmentListener(private val panel: ToolchainPanel) : DocumentAdapter() {
  override fun textChanged(e: DocumentEvent) {
    if (!panel.myUpdating) panel.runChecks()
  }
}

/** An edited make or compiler path is checked again (not while the page fills its fields). */
class ToolchainPanelCmakeListener(private val comboBox: ComboBox<*>,
                                  private val checker: Checker<*>,
                                  private val panel: ToolchainPanel) : DocumentAdapter() {
  override fun textChanged(e: DocumentEvent) {
    if (panel.myUpdating) return
    comboBox.showingScope("cmake tools " + checker.name) {
      panel.runCheckerWhenInitialized(checker)
    }
  }
}

/** An edited tool path has its version checked again (not while the page fills its fields). */
class ToolchainPanelVersionListener(private val textField: JTextField,
                                    private val checker: Checker<*>,
                                    private val panel: ToolchainPanel,
                                    private val onTextChange: () -> Unit) : DocumentAdapter() {
  override fun textChanged(e: DocumentEvent) {
    if (panel.myUpdating) return
    textField.showingScope("text change check " + checker.name) {
      panel.runCheckerWhenInitialized(checker)
      onTextChange()
    }
  }
}

/** Browses for a local file and puts its path into the field. */
class ToolchainPanelBrowseListener(private val textField: JTextField,
                                   private val callback: ((File) -> Unit)?,
                                   private val descriptor: FileChooserDescriptor) : ActionListener {
  override fun actionPerformed(e: ActionEvent?) {
    val chosen = FileChooser.chooseFile(descriptor, null as com.intellij.openapi.project.Project?, null) ?: return
    val file = VfsUtilCore.virtualToIoFile(chosen)
    textField.text = file.path
    callback?.invoke(file)
  }
}
