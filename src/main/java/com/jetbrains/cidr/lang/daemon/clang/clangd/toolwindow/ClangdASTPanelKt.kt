/*
 * Builds a panel with a read-only text area and a toolbar whose single action requests an AST dump
 * from the clang language service returned by getIfStarted. The reply arrives asynchronously. The
 * text is capped in length and written on the UI thread. A failure is logged and leaves the area
 * empty.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import javax.swing.JTextArea

private val LOG = Logger.getInstance(ClangdASTPanel::class.java.name)
/**
 * Caps the characters shown, so a dump of 1,500,000 characters keeps only its first 1,000,000.
 */
private const val MAX_AST_LENGTH = 1000000

/**
 * Shows the AST clangd dumps for the caret of the selected editor, each time the panel's dump
 * action is performed.
 */
class ClangdASTPanel(private val project: Project) : ClangdPanelBase() {
  private val output = JTextArea().apply { isEditable = false }

  init {
    add(JBScrollPane(output))
    createToolbarWithActions(object : DumbAwareAction("Dump AST", "Dump the clangd AST at the caret", AllIcons.Actions.Refresh) {
      override fun actionPerformed(e: AnActionEvent) = dumpAtCaret()
    })
  }

  fun dumpAtCaret() {
    // No selected text editor, or a document with no backing file, means no request is sent.
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
    ClangLanguageServiceProvider.getIfStarted(project).dumpAST(file, editor.caretModel.offset).whenComplete { ast, error ->
      if (error != null) LOG.warn("AST dump failed", error)
      // The completion callback may run off the UI thread, so the Swing text area is updated
      // through invokeLater.
      ApplicationManager.getApplication().invokeLater { output.text = ast?.take(MAX_AST_LENGTH) ?: "" }
    }
  }
}
