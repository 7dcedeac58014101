/*
 * Shows a suggestion, at most once per service instance, to turn on LLDB Natvis renderers when the
 * project model lists Natvis files for a debug process. The guard checks run on the caller's
 * thread: project disposal, a per-process opt-out set through disableSuggestion, the shown flag,
 * and the user's "do not ask" choice. The file lookup then runs on the IO dispatcher inside a
 * smart read action. The notification itself offers two actions: enable the renderers, or suppress
 * future suggestions for the project.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.formatters.natvis.ProjectModelNatvisFileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.atomic.AtomicBoolean

@ApiStatus.Internal
@Service(Service.Level.PROJECT)
class LLDBNatvisSuggestionService(private val project: Project) {

  private val alreadyShown = AtomicBoolean(false)

  fun checkNatvisFilesAndSuggestEnablingNatvis(process: CidrDebugProcess) {
    if (project.isDisposed()) return
    if (isSuggestionDisabled(process)) return
    // This is only a fast path. Two calls can both pass it, so the getAndSet on the flag later is
    // the real once-only guard.
    if (alreadyShown.get()) return
    if (Notification.isDoNotAskFor(project, NATVIS_SUGGESTION_NOTIFICATION_GROUP_ID)) return

    process.coroutineScope.launch(Dispatchers.IO) {
      // smartReadAction waits until indexing is finished and then runs the lookup inside a read
      // action.
      val natvisFilesInProject = smartReadAction(project) {
        ProjectModelNatvisFileProvider().getNatvisPaths(process)
      }
      // When no files are found, the flag is left false, so a later debug session can still make
      // the suggestion.
      if (natvisFilesInProject.isEmpty()) return@launch

      if (alreadyShown.getAndSet(true)) return@launch

      val notification = NotificationGroupManager.getInstance()
        .getNotificationGroup(NATVIS_SUGGESTION_NOTIFICATION_GROUP_ID)
        .createNotification(
          CidrDebuggerBundle.message("natvis.suggestion.group"),
          CidrDebuggerBundle.message("natvis.suggestion.content"),
          NotificationType.INFORMATION
        )
        .setDisplayId(NATVIS_SUGGESTION_NOTIFICATION_GROUP_ID)
        .setSuggestionType(true)

      notification.addAction(
        NotificationAction.createSimpleExpiring(CidrDebuggerBundle.message("natvis.suggestion.enable")) {
          CidrDebuggerSettings.getInstance().isLLDBNatvisRenderersEnabled = true
        }
      )

      notification.addAction(
        NotificationAction.createSimpleExpiring(CidrDebuggerBundle.message("natvis.suggestion.dontShowAgain")) {
          // Once this is set, the isDoNotAskFor check blocks every later call for this project.
          notification.setDoNotAskFor(project)
        }
      )

      notification.notify(project)
    }
  }

  companion object {
    private const val NATVIS_SUGGESTION_NOTIFICATION_GROUP_ID = "CidrNatvisSuggestion"
    /**
     * The key is attached to the process's user data. When the key is missing,
     * isSuggestionDisabled treats it as false.
     */
    private val NATVIS_SUGGESTION_DISABLED_KEY: Key<Boolean> = Key.create("natvis.suggestion.disabled")

    fun disableSuggestion(process: CidrDebugProcess) {
      process.putUserData(NATVIS_SUGGESTION_DISABLED_KEY, true)
    }

    fun isSuggestionDisabled(process: CidrDebugProcess): Boolean {
      return process.getUserData(NATVIS_SUGGESTION_DISABLED_KEY) ?: false
    }
  }
}
