/*
 * Shows the clangd go-to-definition results and slow line-marker targets for the caret position of
 * whichever editor last moved its caret or gained focus. Caret and focus events become ViewUpdate
 * requests on a 600 ms merging queue, so a burst of caret moves collapses into one query. Each
 * update runs off the UI thread, asks the started Clang language service for results with bounded
 * waits, and hands the combined text back to the UI thread. Listeners and the queue use this panel
 * as their parent disposable.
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

class ClangdCaretPanel(private val project: Project) : ClangdPanelBase() {

  private val output = JTextPane(DefaultStyledDocument())
  /**
   * Arguments are a 600 ms merge span, active from the start, this panel as parent, and false for
   * executeInDispatchThread, so updates run on a background thread.
   */
  var updateQueue = MergingUpdateQueue("Clang Caret Context Queue", 600, true, null, this, null, false)

  inner class EditorEventListener : CaretListener, FocusChangeListener {
    override fun caretPositionChanged(event: CaretEvent) {
      val editor: Editor = event.editor
      update(editor)
    }

    override fun focusGained(editor: Editor) {
      update(editor)
    }

    override fun focusLost(editor: Editor) {
    }

    private fun update(editor: Editor) {
      // Events are ignored unless isPanelActive reports this panel as active.
      if (isPanelActive(project, ClangdCaretPanel::class)) {
        val document = editor.document
        val hash = document.hashCode()

        // The update's identity includes the document hash, so a pending update for the same
        // document is replaced and only the latest caret offset is queried.
        updateQueue.queue(ViewUpdate(document, editor.caretModel.offset, hash))
      }
    }
  }

  inner class ViewUpdate(
    private val document: Document,
    private val offset: Int,
    hash: Int
  ) : Update("USRs View Update: $hash") {

    override fun run() {
      val service: ClangLanguageService = ClangLanguageServiceProvider.getIfStarted(project)

      // PSI is read off the UI thread here, so the lookup has to sit inside a read action.
      val psiFile = ApplicationManager.getApplication().runReadAction(Computable {
        PsiDocumentManager.getInstance(project).getPsiFile(document)
      })
      // With no PSI file or no backing virtual file, nothing is queried and the pane keeps its
      // previous text.
      val file = psiFile?.virtualFile ?: return

      try {
        var gotoResult = ""
        // Waits up to 3000 ms for definitions; a null result adds nothing, otherwise one "name at
        // path:line:column" line per element.
        service.gotoDefinition(file, offset) { resultHandler ->
          val elements = resultHandler.waitForResult(3000) ?: return@gotoDefinition

          elements.forEach {
            gotoResult += "${it.name} at ${it.location.path}:${it.location.position.line}:${it.location.position.column}" + "\n"
          }
        }

        var markersResult = ""
        // Markers are requested for the whole line containing the caret, from that line's start
        // offset to its end offset.
        val lineNumber = document.getLineNumber(offset)
        service.getSlowLineMarkers(file,
                                   document.getLineStartOffset(lineNumber),
                                   document.getLineEndOffset(lineNumber)) { resultHandler ->
          val markers = resultHandler.waitForResult(5000) ?: return@getSlowLineMarkers
          markers.forEach { marker ->
            marker.targets.forEach {
              markersResult += "$it" + "\n"
            }
          }
        }

        val app = ApplicationManager.getApplication()
        app.invokeLater {
          // The Swing text must be set on the UI thread; a blank line always separates the two
          // sections, even when one is empty.
          output.text = gotoResult + "\n" + markersResult
        }
      }
      catch (ignore: Throwable) {
      }
    }
  }

  private fun setupTextPane() {
    val sc = StyleContext.getDefaultStyleContext()
    var attrs: AttributeSet = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.FontFamily, "Lucida Console")
    attrs = sc.addAttribute(attrs, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED)
    // Passing false merges these attributes into the pane's current input attributes instead of
    // replacing them.
    output.setCharacterAttributes(attrs, false)
  }

  init {
    setupTextPane()
    add(JBScrollPane(output))

    val eventMulticaster = EditorFactory.getInstance().eventMulticaster
    val listener = EditorEventListener()
    // The multicaster reports caret events from every editor; passing this ties removal of the
    // listener to the panel's disposal.
    eventMulticaster.addCaretListener(listener, this)
    // Focus events are only available on the extended multicaster; without it, only caret moves
    // trigger updates.
    if (eventMulticaster is EditorEventMulticasterEx) {
      eventMulticaster.addFocusChangeListener(listener, this)
    }
  }
}
