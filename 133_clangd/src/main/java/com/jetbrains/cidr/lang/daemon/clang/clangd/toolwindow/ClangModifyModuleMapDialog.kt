/*
 * A modeless dialog lets the user edit the text of a file whose path pathGetter derives from the
 * language service, then sends that text to clangd as a document change. When a service has
 * started, the constructor prefills params.text with the file's content from the remote workspace.
 * Pressing Send copies the editor text into params, closes the dialog and calls send. send looks
 * up the service again and acts only when it is a ClangdLanguageService.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.DimensionService
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.EditorTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.util.io.URLUtil
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService

import javax.swing.JComponent

class ClangModifyModuleMapDialog(val project: Project, val pathGetter: (ClangLanguageService) -> String) :
  DialogWrapper(project, true, IdeModalityType.MODELESS) {

  private lateinit var panel: DialogPanel

  val params = ModifyModuleMapParams()

  init {
    // With no provider or no started service, params.text keeps its initial value and the editor
    // starts with that.
    ClangLanguageServiceProvider.getProvider(project)?.ifStarted?.let { lang ->
      val fileUrl = VirtualFileManager.constructUrl(URLUtil.FILE_PROTOCOL, pathGetter(lang))

      val workspaceFile = lang.context.remoteWorkspace.apply(fileUrl) { wf -> wf.content }
      // A null result from the workspace lookup shows as an empty editor.
      params.text = workspaceFile ?: ""
    }

    setOKButtonText("Send")

    init()
  }

  override fun createCenterPanel(): JComponent {
    panel = panel {
      row {
        val textEditor = EditorTextField(project, PlainTextFileType.INSTANCE).apply {
          setOneLineMode(false)
          setFontInheritedFromLAF(false)
          font = EditorUtil.getEditorFont()
        }

        // The setter wraps the document change in runWriteAction because document edits need write
        // access.
        cell(textEditor)
          .align(Align.FILL)
          .label("File text", LabelPosition.TOP)
          .bind(
            { it.document.text },
            { textEditor, text -> runWriteAction { textEditor.document.setText(text) } },
            params::text.toMutableProperty()
          )
      }.resizableRow()
    }

    // This key is separate from the indexer dialog's key, so each dialog keeps its own stored
    // size.
    val size = DimensionService.getInstance().getSize("ClangModifyModMapDimensions", project)
    panel.preferredSize = size ?: JBUI.size(640, 480)

    return panel
  }

  override fun doOKAction() {
    // Apply first, so params.text holds the edited text before the dialog closes and send reads
    // it.
    panel.apply()
    super.doOKAction()
    send()
  }

  private fun send() {
    val ls = ClangLanguageServiceProvider.getProvider(project)
    if (ls == null) {
      showNotification(project, "ClangLanguageServiceProvider not found")
      return
    }

    // Looked up again at send time because the service may have stopped or changed since the
    // dialog opened.
    val ifStarted = ls.ifStarted
    if (ifStarted !is ClangdLanguageService) {
      showNotification(project, "ClangdLanguageService not found")
      return
    }

    // The URL is built the same way as in init, so the change targets the file that was loaded
    // into the editor.
    val fileUrl = VirtualFileManager.constructUrl(URLUtil.FILE_PROTOCOL, pathGetter(ifStarted))
    ifStarted.notifyDocumentChanged(fileUrl, params.text)
  }

}
