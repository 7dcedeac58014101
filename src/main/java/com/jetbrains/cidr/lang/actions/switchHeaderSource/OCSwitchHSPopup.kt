/*
 * Presents the results of a background header/source search that reports through listener
 * callbacks. onItemAdded resolves each found file to a PsiFile and appends it to a list guarded by
 * lock. onComputationStarted waits up to 500 ms on the handler's future and opens a chooser popup
 * only if that wait times out. Popup refreshes are debounced through an alarm. When the search
 * finishes, no results show an error balloon, one result is opened directly, and several keep the
 * popup open for the user to choose.
 */
package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.codeInsight.hint.HintUtil
import com.intellij.ide.util.gotoByName.GotoFileCellRenderer
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ListComponentUpdater
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Alarm
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.lang.OCBundle
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class OCSwitchHSPopup(
  private val project: Project,
  private val handler: OCSwitchHSHandler,
  dataContext: DataContext
) : OCSwitchHSListener {
  /**
   * Monitor that serializes access to items and ui between the background callbacks and the
   * UI-thread code.
   */
  private val lock = Unit

  private val editor = dataContext.getData(CommonDataKeys.EDITOR) as? Editor
  /**
   * Captured at construction so the not-found balloon, shown from a later callback, has a
   * position.
   */
  private val balloonPosition = JBPopupFactory.getInstance().guessBestPopupLocation(dataContext)

  /**
   * The chooser builder is given this same list, and updateUI pushes it into the popup's model.
   */
  private val items = ArrayList<PsiFile>()
  /**
   * Null until a popup is first needed; createUIIfNeeded creates it at most once.
   */
  private var ui: UI? = null

  private class UI(val popup: JBPopup, val popupUpdater: ListComponentUpdater) {
    /**
     * The popup is the alarm's parent, so pending refreshes go away when the popup is disposed.
     */
    val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, popup)
  }

  override fun onComputationStarted() {
    ApplicationManager.getApplication().invokeLater({
      // Check the work may be already done
      try {
        // If the result arrives within 500 ms, no popup appears here and onComputationFinished
        // decides what to show. This wait runs on the UI thread.
        handler.future().get(500, TimeUnit.MILLISECONDS)
      }
      catch (e: TimeoutException) {
        // Computation takes long, show UI to let user know that something is happening
        createUIIfNeeded()
      }
    }, ModalityState.defaultModalityState())
  }

  override fun onComputationFinished() {
    ApplicationManager.getApplication().invokeLater({
      synchronized(lock) {
        // With zero items, any open popup is closed and the balloon is shown; with exactly one,
        // the editor jumps straight to that file.
        if (items.size == 0) {
          closePopup()
          showNotFoundBalloon()
        }
        else if (items.size == 1) {
          closePopup()
          gotoFile(items.single().virtualFile)
        }
        else {
          // With two or more items, the popup is created if missing and refreshed; its busy state
          // comes from the future.
          createUIIfNeeded()
        }
      }
    }, ModalityState.defaultModalityState())
  }

  override fun onItemAdded(item: VirtualFile) {
    // The lookup runs inside a read action; files with no PsiFile are skipped.
    val psi = ApplicationManager.getApplication().runReadAction(Computable { PsiManager.getInstance(project).findFile(item) })
    if (psi == null) {
      return
    }
    synchronized(lock) {
      items.add(psi)
      ui?.alarm?.let {
        // Each new item cancels the pending refresh and schedules another 50 ms later, so a burst
        // of additions produces one repaint. Before the popup exists, items only accumulate.
        it.cancelAllRequests()
        it.addRequest({ updateUI() }, 50)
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
    val ideFrame = WindowManagerEx.getInstanceEx().getFrame(project)
    // Falls back to 500 px when the project has no frame.
    val windowWidth = ideFrame?.size?.width ?: 500
    val renderer = GotoFileCellRenderer(windowWidth)

    val builder: IPopupChooserBuilder<*> = JBPopupFactory.getInstance().createPopupChooserBuilder(items)
      .setTitle(OCBundle.message("switch.header.source.popup.title"))
      .setMovable(true)
      .setFont(EditorUtil.getEditorFont())
      .setRenderer(renderer)
      .withHintUpdateSupply()
      .setResizable(true)
      .setItemsChosenCallback { set ->
        val file = set.firstOrNull()
        // Only the first chosen file is opened; with an empty selection, gotoFile just cancels the
        // handler.
        gotoFile(file?.virtualFile)
      }
      .setCancelCallback {
        // Dismissing the popup cancels the search; returning true lets the popup close.
        handler.cancel()
        true
      }

    renderer.installSpeedSearch(builder)

    val popup = builder.createPopup()
    val backgroundUpdater = builder.backgroundUpdater

    val newUI = UI(popup, backgroundUpdater)
    // Ties the popup to the project, so it is disposed if the project goes away first.
    Disposer.register(project, newUI.popup)
    if (editor != null) {
      newUI.popup.showInBestPositionFor(editor)
    }
    else {
      newUI.popup.showInFocusCenter()
    }

    return newUI
  }

  private fun gotoFile(target: VirtualFile?) {
    handler.cancel()
    if (target != null) {
      FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, target), true)
      // Reported only when a target was actually opened.
      handler.notifyTargetChosen(target)
    }
  }

  private fun closePopup() {
    handler.cancel()
    // Disposing the popup also disposes its alarm.
    ui?.let { Disposer.dispose(it.popup) }
  }

  private fun showNotFoundBalloon() {
    val message = OCBundle.message("switch.header.source.no.results")
    val label = HintUtil.createErrorLabel(message)
    label.border = JBUI.Borders.empty(2, 7)
    JBPopupFactory.getInstance()
      .createBalloonBuilder(label)
      .setFadeoutTime(3000)
      .setFillColor(HintUtil.getErrorColor())
      .createBalloon()
      .show(balloonPosition, Balloon.Position.above)
  }

  private fun updateUI() {
    synchronized(lock) {
      ui?.let {
        // Shows the busy indicator while the future is not done.
        it.popupUpdater.paintBusy(!handler.future().isDone)
        it.popupUpdater.replaceModel(items)
        // Repacks so the popup's size follows the updated list.
        it.popup.pack(true, true)
      }
    }
  }
}
