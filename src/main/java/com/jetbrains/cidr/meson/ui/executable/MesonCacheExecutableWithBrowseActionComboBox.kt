/*
 * An editable combo box for the Meson executable whose list holds the executables recorded in
 * MesonExecutableCacheService for the selected toolchain. A file picked with the browse button
 * becomes the selected item, and each toolchain change rebuilds the list until the disposable
 * ends.
 */
package com.jetbrains.cidr.meson.ui.executable

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBTextField
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.ui.EditorWithBrowseExtension
import com.jetbrains.cidr.cpp.toolchains.ui.ToolchainPanelBrowseListener
import com.jetbrains.cidr.meson.bundle.MesonBundle
import javax.swing.DefaultComboBoxModel

/**
 * The Meson executable of a profile: typed, browsed for, or picked among those applied before for
 * the chosen toolchain; empty, it shows [emptyText].
 */
class MesonCacheExecutableWithBrowseActionComboBox(
  disposable: Disposable,
  val project: Project,
  toolchainProperty: ObservableProperty<CPPToolchains.Toolchain?>,
  emptyText: String,
) : ComboBox<String>() {
  init {
    isEditable = true
    val browseEditor = EditorWithBrowseExtension(MesonBundle.message("settings.profile.tab.meson.executable.browse"), disposable) { field, title, callback ->
      ToolchainPanelBrowseListener(field, callback, FileChooserDescriptorFactory.createSingleFileDescriptor().withTitle(title))
    }
    browseEditor.setActionListenerCallback { selectedItem = it.path }
    setEditor(browseEditor)
    (browseEditor.editorComponent as? JBTextField)?.emptyText?.setText(emptyText)
    showCachedExecutables(toolchainProperty.get())
    toolchainProperty.afterChange(disposable) { showCachedExecutables(it) }
  }

  /**
   * Replacing the model would lose the typed or chosen value, so the selection is saved first and
   * put back even when the new list lacks it, which an editable combo box accepts. A null
   * toolchain lists the executables that were applied without one.
   */
  private fun showCachedExecutables(toolchain: CPPToolchains.Toolchain?) {
    val selected = selectedItem
    model = DefaultComboBoxModel(MesonExecutableCacheService.getInstance().getExecutables(toolchain?.name).toTypedArray())
    selectedItem = selected
  }
}
