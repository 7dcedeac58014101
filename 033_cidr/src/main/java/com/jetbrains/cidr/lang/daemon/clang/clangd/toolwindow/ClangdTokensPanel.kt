/*
 * Shows, in a text pane, the token dump that the Clang language service returns for the caret
 * position of the focused editor. Caret moves and editor focus gains reach an inner listener,
 * which queues a ViewUpdate only while this panel is active. The update finds the document's PSI
 * file under a read action, asks the service to dump tokens at the caret offset, waits for the
 * result and writes the text back on the dispatch thread.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import javax.swing.JTextPane
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyleContext

class ClangdTokensPanel(private val project: Project) : ClangdPanelBase() {
  private val output: JTextPane
  /**
   * Merges bursts of events within 600 ms into one update, with this panel as parent disposable.
   * Its last argument, false, runs updates off the dispatch thread, so ViewUpdate uses a read
   * action for PSI access and invokeLater for the pane.
   */
  var updateQueue : MergingUpdateQueue

  inner class EditorEventListener : CaretListener, FocusChangeListener {
    override fun caretPositionChanged(event: CaretEvent) {
      val editor = event.editor
      update(editor)
    }

    override fun focusGained(editor: Editor) {
      update(editor)
    }

    override fun focusLost(editor: Editor) { }

    private fun update(editor: Editor) {
      if (isPanelActive(project, ClangdTokensPanel::class))
      {
        val doc = editor.document
        // The hash becomes the update's identity, so quick caret moves in one document merge into
        // a single pending update.
        val hash = doc.hashCode()
        updateQueue.queue(ViewUpdate(doc, editor.caretModel.offset, hash))
      }
    }
  }

  inner class ViewUpdate(val document: Document, private val offset: Int, hash : Int) : Update("Tokens View Update: $hash") {
    override fun run() {
      val service: ClangLanguageService = ClangLanguageServiceProvider.getIfStarted(project)
      val psiFile = ApplicationManager.getApplication().runReadAction(Computable { PsiDocumentManager.getInstance(project).getPsiFile(document) })
      // A document with no PSI file or virtual file ends the update without touching the pane.
      val file = psiFile?.virtualFile ?: return

      service.dumpTokens(file, offset) {
        // This callback blocks for up to 3000 ms. The pane is then set inside invokeLater, because
        // Swing components must be changed on the dispatch thread.
        val tokens = it.waitForResult(3000)
        ApplicationManager.getApplication().invokeLater {
          output.text = tokens
        }
      }
    }
  }

  init
  {
    output = JTextPane(DefaultStyledDocument())
    updateQueue = MergingUpdateQueue("Clang Tokens View Queue", 600, true, null, this, null, false)
    setupTextPane()
    add(JBScrollPane(output))

    val eventMulticaster = EditorFactory.getInstance().eventMulticaster
    val listener = EditorEventListener()
    // Passing this panel as the disposable removes the listener when the panel is disposed.
    eventMulticaster.addCaretListener(listener, this)
    // Focus listeners exist only on the extended multicaster. Without it, only caret moves refresh
    // the view.
    if (eventMulticaster is EditorEventMulticasterEx) {
      eventMulticaster.addFocusChangeListener(listener, this)
    }
  }

  private fun setupTextPane() {
    val sc = StyleContext.getDefaultStyleContext()
    // Builds the font family and justified alignment into one attribute set, applied as the pane's
    // character attributes.
    var attrs: AttributeSet = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.FontFamily, "Lucida Console")
    attrs = sc.addAttribute(attrs, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED)
    output.characterAttributes = attrs
  }

}
