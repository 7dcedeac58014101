/*
 * Shows clangd's token dump for the caret position of whichever editor the user is working in.
 * Caret moves and focus gains from every editor reach one EditorEventListener through the global
 * editor multicaster. While the panel is active, each event queues a ViewUpdate on a merging
 * queue. When the queue runs it, the update resolves the document to a file, asks an already
 * started language service for the tokens at the saved offset, and writes the text into the pane
 * on the UI thread. The listeners and the queue are both disposed with the panel.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import javax.swing.JTextPane
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyleContext

internal class ClangdTokensPanel(private val project: Project) : ClangdPanelBase() {

  /**
   * Waits 600 ms to merge bursts of events and is disposed with the panel; the final false makes
   * updates run off the UI thread, which is why run() needs a read action and invokeLater.
   */
  var updateQueue: MergingUpdateQueue = MergingUpdateQueue(
    "Clang Tokens View Queue", 600, true, null, /*parent=*/ this, null, false)

  private val output = JTextPane(DefaultStyledDocument())

  /**
   * The update's name carries the document hash, so events for the same document merge into one
   * update, and only the latest caret offset is dumped.
   */
  inner class ViewUpdate(private val document: Document,
                         private val offset: Int,
                         hashCode: Int) : Update("Tokens View Update: $hashCode") {
    override fun run() {
      // PSI access needs a read action because this runs on a pooled thread; documents with no PSI
      // or no virtual file are skipped silently.
      val psiFile = runReadAction { PsiDocumentManager.getInstance(project).getPsiFile(document) } ?: return
      val file = psiFile.virtualFile ?: return

      // Uses getIfStarted so this view never launches clangd itself; if the service isn't running,
      // nothing is shown.
      val service = ClangLanguageServiceProvider.getIfStarted(project) ?: return
      // The callback blocks its thread for up to 3000 ms waiting for the dump.
      service.dumpTokens(file, offset) { tokensRequest ->
        val tokensStr = tokensRequest.waitForResult(3000)

        // Swing components must be touched on the UI thread, so the text is posted there.
        ApplicationManager.getApplication().invokeLater {
          output.text = tokensStr
        }
      }
    }
  }

  inner class EditorEventListener : CaretListener, FocusChangeListener {

    override fun caretPositionChanged(event: CaretEvent) = update(event.editor)

    override fun focusGained(editor: Editor) = update(editor)
    override fun focusLost(editor: Editor) {}

    private fun update(editor: Editor) {
      // Caret and focus events fire constantly in every editor, so nothing is queued unless the
      // tokens tab is active.
      if (!isPanelActive(project, ClangdBundle.message("language.cpp.clangd.info.panel.tokens.title"))) return

      val document = editor.document
      val hash = document.hashCode()

      updateQueue.queue(ViewUpdate(document, editor.caretModel.offset, hash))
    }
  }

  init {
    setupTextPane()
    add(JBScrollPane(output))

    val eventMulticaster = EditorFactory.getInstance().eventMulticaster
    val listener = EditorEventListener()
    // Passing the panel as parent disposable removes the listener when the panel is disposed.
    eventMulticaster.addCaretListener(listener, this)
    if (eventMulticaster is EditorEventMulticasterEx) {
      // Focus change listeners are only available on the extended multicaster.
      eventMulticaster.addFocusChangeListener(listener, /*parentDisposable=*/ this)
    }
  }

  private fun setupTextPane() {
    val sc = StyleContext.getDefaultStyleContext()
    var aset: AttributeSet = SimpleAttributeSet.EMPTY

    aset = sc.addAttribute(aset, StyleConstants.FontFamily, "Lucida Console")
    aset = sc.addAttribute(aset, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED)
    // With replace set to false, the font and alignment are merged into the pane's current
    // attributes rather than replacing them.
    output.setCharacterAttributes(aset, false)
  }
}
