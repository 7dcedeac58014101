/*
 * Turns a map of compiler-info messages into at most one sticky balloon that reports error and
 * warning counts and offers an action to open the messages as text. notify returns null without
 * showing anything when the run was cancelled or when no message is an error or warning. Otherwise
 * it builds, shows and returns the notification. The attached action reads the same messages map
 * when it runs, so it shows whatever the map holds at that moment.
 */
package com.jetbrains.cidr.external.system.ui

import com.intellij.notification.Notification
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.external.system.ExternalBundle
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache

internal class CompilerInfoNotificationBuilder(
  private val messages: MultiMap<String, CompilerInfoCache.Message>,
  private val isCanceled: Boolean
) {

  fun notify(project: Project): Notification? {
    if (isCanceled) {
      return null
    }

    val errors = messages.values().filter { it.type == CompilerInfoCache.Message.Type.ERROR }
    val warnings = messages.values().filter { it.type == CompilerInfoCache.Message.Type.WARNING }

    if (errors.isEmpty() && warnings.isEmpty()) {
      return null
    }

    // Errors decide the title first: with 2 errors and 5 warnings, the error message is used.
    val title = when {
                  errors.isNotEmpty() -> CidrWorkspaceBundle.message("collect.compiler.info.error.message")
                  warnings.isNotEmpty() -> CidrWorkspaceBundle.message("collect.compiler.info.warning.message")
                  else -> ExternalBundle.message("collect.compiler.info.task.finish.successful.message")
                }
    val text = ExternalBundle.message("compiler.info.notification.count.errors", errors.size, warnings.size)
    // The balloon type follows the same order: any error makes it ERROR, otherwise only warnings
    // remain and it is WARNING.
    val type = if (errors.isNotEmpty()) NotificationType.ERROR else NotificationType.WARNING

    // The notification is shown in the project before it is returned to the caller.
    return NOTIFICATION_GROUP
      .createNotification(title, text, type)
      .addAction(ShowCompilerInfoErrors(project))
      .also { it.notify(project) }
  }

  private inner class ShowCompilerInfoErrors(
    val project: Project
  ) : DumbAwareAction(
    ExternalBundle.message("compiler.info.show.error.text"),
    ExternalBundle.message("compiler.info.show.error.description"),
    null
  ) {
    /**
     * This is checked on every read, so the action turns disabled once the project is disposed,
     * even while the balloon is still on screen.
     */
    private val isAvailable: Boolean
      get() = !project.isDisposed

    override fun update(e: AnActionEvent) {
      e.presentation.isEnabled = isAvailable
    }

    override fun actionPerformed(e: AnActionEvent) {
      if (!isAvailable) {
        return
      }

      // Every message, including those that are neither errors nor warnings, is written on its own
      // line followed by a newline.
      val content = buildString {
        for (message in messages.values()) {
          append(message.text)
          append('\n')
        }
      }
      val file = LightVirtualFile(
        ExternalBundle.message("compiler.info.editor.file.name"),
        PlainTextFileType.INSTANCE,
        content
      )
      // The in-memory file opens in an editor, and false means that editor does not take focus.
      FileEditorManager.getInstance(project).openFile(file, false)
    }
  }

  companion object {
    /**
     * Balloons in this group are sticky, so they stay until the user dismisses them.
     */
    val NOTIFICATION_GROUP = NotificationGroup(
      "Compiler Info Messages",
      NotificationDisplayType.STICKY_BALLOON,
      true,
      null,
      null,
      ExternalBundle.message("compiler.info.notification.group.display.id")
    )
  }
}
