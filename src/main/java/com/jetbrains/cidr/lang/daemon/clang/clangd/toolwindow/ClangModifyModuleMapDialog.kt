/*
 * Shows a modeless dialog where the user edits the C++20 module map text held by a started clangd
 * language service and sends the edited text back to it. On construction it reads the current map
 * from the service's remote workspace into params. The center panel binds a multi-line editor to
 * params.text. Pressing Send applies that binding, closes the dialog, and then reports the new
 * text to the service as a document change.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.DimensionService
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.EditorTextField
import com.intellij.ui.layout.panel
import com.intellij.ui.layout.toBinding
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService
import javax.swing.JComponent

class ClangModifyModuleMapDialog(val project: Project) : DialogWrapper(project, true, DialogWrapper.IdeModalityType.MODELESS) {
  /**
   * params.text is the shared state: init fills it, the editor shows it, and panel.apply writes
   * the edits back into it.
   */
  val params = ModifyModuleMapParams()

  private lateinit var panel: DialogPanel

  init {
    this.title = "Modify C/C++20 Module Map"
    ClangLanguageServiceProvider.getProvider(project)?.ifStarted?.let {  ls ->
      val url = VirtualFileManager.constructUrl("file", ls.context.cpp20ModuleMapPath)
      // If the workspace yields null, the text becomes empty; if no service is started,
      // params.text keeps its default.
      val text = ls.context.remoteWorkspace.apply(url) { it.getContent() } ?: ""
      params.text = text
    }

    okButtonText = "Send"
    // init() builds the center panel, so params.text must already be loaded when it runs.
    init()
  }

  override fun createCenterPanel(): JComponent {
    panel = panel {
      row {
        label("Module map:")
      }
      row {
        val editorTextField = EditorTextField(project, PlainTextFileType.INSTANCE).apply {
          isOneLineMode = false
          isFontInheritedFromLAF = false
          font = EditorUtil.getEditorFont()
        }
        editorTextField(grow, pushY).withBinding(
          { editor -> editor.text },
          { editor, text -> editor.document.setText(text) },
          params::text.toBinding()
        )
        // Fill the editor with the current module map content
        ApplicationManager.getApplication().runWriteAction(Computable {
          editorTextField.document.setText(params.text)
        })
      }
    }

    // A size stored under this key wins; otherwise the panel falls back to a scaled 640x480.
    DimensionService.getInstance().getSize("ClangModifyModMapDimensions")?.let {
      panel.preferredSize = it
    } ?: run {
      panel.preferredSize = JBUI.size(640, 480)
    }
    return panel
  }

  override fun doOKAction() {
    // This copies the editor text into params.text; without it, send would push the old content.
    panel.apply()
    super.doOKAction()
    send()
  }

  private fun send() {
    val provider = ClangLanguageServiceProvider.getProvider(project)
                   ?: let {
                     showNotification(project, "ClangLanguageServiceProvider not found")
                     return
                   }

    // A started service that is not a ClangdLanguageService gets the same notification and sends
    // nothing.
    val ls = provider.ifStarted
               as? ClangdLanguageService ?: let {
      showNotification(project, "ClangdLanguageService not found")
      return
    }

    val url = VirtualFileManager.constructUrl("file", ls.context.cpp20ModuleMapPath)
    ls.notifyDocumentChanged(url, params.text)
  }
}
