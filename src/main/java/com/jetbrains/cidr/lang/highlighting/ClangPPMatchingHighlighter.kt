/*
 * At project startup, this listens for caret, selection, document, file-editor and live-template
 * events, and on each one recomputes preprocessor matching highlights for the affected editor.
 * Each recomputation runs ClangPPHighlightingHandler.collectRanges in a non-blocking read action
 * off the UI thread. Back on the UI thread, it applies the result or clears it, depending on
 * settings, selection, soft wraps and template state. All listeners share one disposable parented
 * to the project, so they are removed when the extension unloads or the project closes. Requests
 * for one editor are coalesced, and a result is dropped if the caret moved meanwhile.
 */
package com.jetbrains.cidr.lang.highlighting

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.TemplateManagerListener
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.extensions.ExtensionPointUtil
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.UIUtil

class ClangPPMatchingHighlighter : ProjectActivity, DumbAware {

  override suspend fun execute(project: Project) {
    // In headless runs other than unit tests, nothing is registered, so no listener below ever
    // exists there.
    if (ApplicationManager.getApplication().isHeadlessEnvironment &&
        !ApplicationManager.getApplication().isUnitTestMode) {
      return
    }

    // Disposing this parent removes every listener added in registerListeners; the next line also
    // ties it to the project's lifetime.
    val activityDisposable: Disposable = ExtensionPointUtil
      .createExtensionDisposable(this, StartupActivity.POST_STARTUP_ACTIVITY)

    Disposer.register(project, activityDisposable)

    registerListeners(project, activityDisposable)
  }

  private fun registerListeners(project: Project, parentDisposable: Disposable) {
    val eventMulticaster = EditorFactory.getInstance().eventMulticaster

    eventMulticaster.addCaretListener(object : CaretListener {
      override fun caretPositionChanged(e: CaretEvent) {
        // Only moves of the primary caret trigger an update, so secondary carets moving alone
        // cause no recomputation.
        if (e.caret !== e.editor.caretModel.primaryCaret) return
        onCaretUpdate(e.editor, project)
      }

      override fun caretAdded(e: CaretEvent) {
        if (e.caret !== e.editor.caretModel.primaryCaret) return
        onCaretUpdate(e.editor, project)
      }

      // Any caret removal triggers an update, whether or not the removed caret was the primary
      // one.
      override fun caretRemoved(e: CaretEvent) {
        onCaretUpdate(e.editor, project)
      }
    }, parentDisposable)

    val selectionListener = object : SelectionListener {
      override fun selectionChanged(e: SelectionEvent) {
        val editor = e.editor
        // The multicaster is application-wide and reports editors of every project, so editors of
        // other projects are ignored here.
        if (editor.project !== project) return

        val oldRange = e.oldRange
        val newRange = e.newRange
        // Only react when the selection appears or disappears
        if (oldRange != null && newRange != null && oldRange.isEmpty == newRange.isEmpty) return

        updateHighlighted(project, editor)
      }
    }
    eventMulticaster.addSelectionListener(selectionListener, parentDisposable)


    val documentListener = object : DocumentListener {
      override fun documentChanged(e: DocumentEvent) {
        // A single document change refreshes every editor of this project that shows that
        // document, not only the focused one.
        EditorFactory.getInstance().editors(e.document, project).forEach { editor ->
          updateHighlighted(project, editor)
        }
      }
    }
    eventMulticaster.addDocumentListener(documentListener, parentDisposable)

    project.messageBus.connect(parentDisposable)
      .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
        override fun selectionChanged(e: FileEditorManagerEvent) {
          (e.oldEditor as? TextEditor)?.let {
            // The editor being switched away from has its highlights removed when another tab
            // becomes selected.
            clearHighlights(project, it.editor)
          }
          (e.newEditor as? TextEditor)?.let {
            updateHighlighted(project, it.editor)
          }
        }
      })

    project.messageBus.connect(parentDisposable)
        .subscribe(TemplateManager.TEMPLATE_STARTED_TOPIC, TemplateManagerListener { state ->
          if (!state.isFinished) {
            // The refresh at template start ends up clearing highlights, because needMatching
            // rejects unfinished templates. templateFinished refreshes again so they can reappear.
            updateHighlighted(project, state.editor)

            state.addTemplateStateListener(object : TemplateEditingAdapter() {
              override fun templateFinished(template: Template, brokenOff: Boolean) {
                updateHighlighted(project, state.editor)
              }
            })
          }
        })
  }

  private fun onCaretUpdate(editor: Editor, project: Project) {
    val selectionModel = editor.selectionModel
    // While text is selected, caret moves do nothing; the selection listener handles a selection
    // appearing or disappearing.
    if (editor.project === project && !selectionModel.hasSelection()) {
      updateHighlighted(project, editor)
    }
  }

  private fun isValidEditor(editor: Editor): Boolean {
    val editorProject = editor.project
    // Editors that are not on screen are skipped as well as disposed ones, so hidden tabs schedule
    // no work.
    return editorProject != null && !editorProject.isDisposed && !editor.isDisposed
        && UIUtil.isShowing(editor.contentComponent)
  }

  fun updateHighlighted(project: Project, editor: Editor) {
    ApplicationManager.getApplication().assertIsDispatchThread()
    // Nothing is scheduled during a bulk document update or for an invalid editor.
    if (editor.document.isInBulkUpdate || !isValidEditor(editor)) return

    // This offset feeds expireWhen: if the caret was at 120 when scheduled and is at 121 when the
    // work finishes, the result is discarded.
    val offsetBefore = editor.caretModel.offset
    ReadAction
      .nonBlocking<ClangPPHighlightingHandler> {
        val handler = ClangPPHighlightingHandler(project, editor)
        handler.collectRanges()
        handler
      }
      .withDocumentsCommitted(project)
      .coalesceBy(ClangPPMatchingHighlighter::class.java, editor)
      .expireWhen { !isValidEditor(editor) || offsetBefore != editor.caretModel.offset }
      .finishOnUiThread(ModalityState.stateForComponent(editor.component)) { handler ->
        if (needMatching(editor)) {
          handler.doApplyInfoToEditor()
        } else {
          handler.clearHighlights()
        }
      }
      .submit(AppExecutorUtil.getAppExecutorService())
  }

  /**
   * Returns false when brace highlighting is off, text is selected, the caret is inside or before
   * a soft wrap, or a live template is still running.
   */
  private fun needMatching(editor: Editor): Boolean {
    val codeInsightSettings = CodeInsightSettings.getInstance()
    if (!codeInsightSettings.HIGHLIGHT_BRACES) {
      return false
    }

    if (editor.selectionModel.hasSelection()) {
      return false
    }

    if (editor.softWrapModel.isInsideOrBeforeSoftWrap(editor.caretModel.visualPosition)) {
      return false
    }

    val state = TemplateManagerImpl.getTemplateState(editor)
    return state == null || state.isFinished
  }

  private fun clearHighlights(project: Project, editor: Editor) {
    ApplicationManager.getApplication().assertIsDispatchThread()
    // A fresh handler is built only to clear; no ranges are collected before clearHighlights.
    val handler = ClangPPHighlightingHandler(project, editor)
    handler.clearHighlights()
  }
}
