/*
 * Builds the symbol cache path row: a label followed by a text field whose browse button opens a
 * single-folder chooser. The field's text is bound to srvSettings through CachePathProperty, so
 * the form's apply and reset go through that property.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.emptyText
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.jetbrains.cidr.execution.CidrDebuggerBundle

internal class CachePathRow(private val srvSettings: NtSymbolSettings) : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.label("${CidrDebuggerBundle.message("debug.settings.symbolCachePath.label")}:")
    val fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
    val gdbTextField = TextFieldWithBrowseButton()
    // Placeholder text only: an empty field shows the default path in grey, but nothing is written
    // into the field or the settings.
    gdbTextField.emptyText.text = NtSymbolSettings.getDefaultSymbolCachePath()
    // The chosen folder is written into the field through CachePathTextAccessor, and the field's
    // current text is read through it when the chooser opens.
    gdbTextField.addBrowseFolderListener(
      CidrDebuggerBundle.message("debug.settings.selectSymbolCache.caption"),
      null,
      null,
      fileChooserDescriptor,
      CachePathTextAccessor(),
    )

    row.cell(gdbTextField).
    align(AlignX.FILL).
    bindText(CachePathProperty(srvSettings))
  }
}
