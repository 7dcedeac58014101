/*
 * Shows the result of a header/source counterpart search while the handler is still computing it.
 * Handler callbacks add each found file to a shared items list guarded by lock. A chooser popup is
 * created only if the computation takes longer than 500 ms or ends with two or more results. When
 * the computation finishes, no results closes any popup and shows an error balloon, and exactly
 * one result opens that file directly. Choosing, cancelling or closing also cancels the handler's
 * computation.
 */
package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.codeInsight.hint.HintUtil
import com.intellij.ide.util.gotoByName.GotoFileCellRenderer
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.GenericListComponentUpdater
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Alarm
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.lang.OCBundle
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class OCSwitchHSPopup(private val project: Project,
                               private val handler: OCSwitchHSHandler,
                               dataContext: DataContext)
  : OCSwitchHSListener {
  /**
   * Monitor that guards items and ui, which are reached from handler callbacks and from tasks run
   * on the UI thread.
   */
  private val lock = Unit

  private val editor: Editor? = dataContext.getData(CommonDataKeys.EDITOR)
  /**
   * Captured at construction so the not-found balloon can still be placed once the computation has
   * finished.
   */
  private val balloonPosition = JBPopupFactory.getInstance().guessBestPopupLocation(dataContext)

  private val items: MutableList<PsiFile> = ArrayList()
  private var ui: UI? = null

  override fun onComputationStarted() {
    invokeLater {
      try {
        // Waits up to 500 ms on the UI thread; if the result arrives in time, no popup is made
        // here and onComputationFinished decides what to show.
        handler.future().get(500, TimeUnit.MILLISECONDS)
      }
      catch (ignored: TimeoutException) {
        createUIIfNeeded()
      }
    }
  }

  override fun onComputationFinished() {
    invokeLater {
      synchronized(lock) {
        // With one match the file opens at once, so a list is never shown for a single result.
        when (items.size) {
          0 -> {
            closePopup()
            showNotFoundBalloon()
          }
          1 -> {
            closePopup()
            gotoFile(items.single().virtualFile)
          }
          else -> createUIIfNeeded()
        }
      }
    }
  }

  override fun onItemAdded(item: VirtualFile) {
    // A PSI lookup needs read access; a file with no PsiFile is skipped.
    val psiFile = runReadAction { PsiManager.getInstance(project).findFile(item) }
    if (psiFile != null) {
      synchronized(lock) {
        items.add(psiFile)

        // Before the popup exists, items only accumulate; createUIIfNeeded later shows them all at
        // once.
        ui?.let {
          val alarm = it.alarm
          alarm.cancelAllRequests()
          // Cancelling pending requests first merges a burst of additions into one refresh, 50 ms
          // after the last one.
          alarm.addRequest({ updateUI() }, 50)
        }
      }
    }
  }

  private fun createUIIfNeeded() {
    synchronized(lock) {
      if (ui == null) {
        ui = createPopupAndUpdater()
      }

      updateUI()
    }
  }

  private fun createPopupAndUpdater(): UI {
    val frame = WindowManagerEx.getInstanceEx().getFrame(project)
    // Without a project frame, the renderer width falls back to 500 pixels.
    val maxWidth = frame?.size?.width ?: 500

    val renderer = GotoFileCellRenderer(maxWidth)

    // The chooser starts from the current items; later contents reach it through replaceModel in
    // updateUI.
    val builder = JBPopupFactory.getInstance()
      .createPopupChooserBuilder(items)
      .setTitle(OCBundle.message("switch.header.source.popup.title"))
      .setMovable(true)
      .setFont(EditorUtil.getEditorFont())
      .setRenderer(renderer)
      .withHintUpdateSupply()
      .setResizable(true)
      .setItemsChosenCallback {
        files -> gotoFile(files.firstOrNull()?.virtualFile)
      }
      .setCancelCallback {
        // Returning true lets the popup close, and closing it stops the search.
        handler.cancel()
        true
      }

    renderer.installSpeedSearch(builder)

    val popup = builder.createPopup()

    val ui = UI(popup, builder.backgroundUpdater)
    // Tied to the project so the popup is disposed with it if it was not closed earlier.
    Disposer.register(project, ui.popup)

    if (editor != null) {
      ui.popup.showInBestPositionFor(editor)
    }
    else {
      ui.popup.showInFocusCenter()
    }

    return ui
  }

  private fun gotoFile(target: VirtualFile?) {
    // Cancels the search first, so no more items are added once a target is chosen.
    handler.cancel()

    if (target != null) {
      FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, target), true)

      handler.notifyTargetChosen(target)
    }
  }

  private fun closePopup() {
    handler.cancel()

    ui?.popup?.let {
      Disposer.dispose(it)
    }
  }

  private fun showNotFoundBalloon() {
    val component = HintUtil.createErrorLabel(OCBundle.message("switch.header.source.no.results"))
    component.border = JBUI.Borders.empty(2, 7)

    JBPopupFactory.getInstance().createBalloonBuilder(component)
      .setFadeoutTime(3000)
      .setFillColor(HintUtil.getErrorColor())
      .createBalloon()
      .show(balloonPosition, Balloon.Position.above)
  }

  private fun updateUI() {
    synchronized(lock) {
      ui?.let {
        // The list shows as busy for as long as the handler's future has not completed.
        it.popupUpdater.paintBusy(!handler.future().isDone)
        it.popupUpdater.replaceModel(items)
        it.popup.pack(true, true)
      }
    }
  }

  private class UI(val popup: JBPopup,
                   val popupUpdater: GenericListComponentUpdater<PsiFile>) {
    /**
     * Parented to the popup, so disposing the popup also drops any queued refresh.
     */
    val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, popup)
  }
}
