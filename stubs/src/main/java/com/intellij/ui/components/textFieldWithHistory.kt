// Stand-in for the host platform's factory of a path field with history and a browse button.
@file:JvmName("TextFieldWithHistoryKt")
package com.intellij.ui.components

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton

/**
 * A path field offering the entries of [historyProvider]; a chosen file's path is given by
 * [fileChosen] (there is no file chooser here, so nothing is chosen).
 */
fun textFieldWithHistoryWithBrowseButton(project: Project?,
                                         browseDialogTitle: String,
                                         fileChooserDescriptor: FileChooserDescriptor,
                                         historyProvider: (() -> List<String>)? = null,
                                         fileChosen: ((VirtualFile) -> String)? = null): TextFieldWithHistoryWithBrowseButton {
  val field = TextFieldWithHistoryWithBrowseButton()
  historyProvider?.let { field.childComponent.setHistory(it()) }
  return field
}
