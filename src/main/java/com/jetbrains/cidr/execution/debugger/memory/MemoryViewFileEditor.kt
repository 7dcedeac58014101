package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The editor of a memory view file: the document's text with the address of each line in the gutter and the go-to-address
 * panel of the document, which is kept under [GotoAddressPanel.GOTO_ADDRESS_FILE_EDITOR_KEY] for the memory view panel
 * and the actions.
 */
class MemoryViewFileEditor(project: Project, private val file: MemoryViewFile) : UserDataHolderBase(), FileEditor {
  private val editor = EditorFactory.getInstance().createViewer(FileDocumentManager.getInstance().getDocument(file)!!, project)
  private val component = JPanel(BorderLayout())

  init {
    component.add(editor.component)
    val memoryDoc = file.memoryDoc
    if (memoryDoc != null) {
      GotoAddressPanel.createFor(editor, this, memoryDoc)?.let { putUserData(GotoAddressPanel.GOTO_ADDRESS_FILE_EDITOR_KEY, it) }
      MemoryAddressGutterProvider(memoryDoc).let { editor.gutter.registerTextAnnotation(it, it) }
    }
  }

  override fun getName(): String = file.memoryDoc?.editorTabDescription ?: file.name

  override fun getFile(): VirtualFile = file

  override fun getComponent(): JComponent = component

  override fun getPreferredFocusedComponent(): JComponent? =
    GotoAddressPanel.GOTO_ADDRESS_FILE_EDITOR_KEY.get(this)?.preferredFocusedComponent ?: editor.contentComponent

  override fun dispose() {
    EditorFactory.getInstance().releaseEditor(editor)
  }
}
