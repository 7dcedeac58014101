/*
 * Builds and shows a notification summarizing compiler info messages after a task runs. notify
 * counts the error and warning messages, picks the title and notification type from them, and
 * attaches an action. That action joins the texts of all messages into an in-memory plain text
 * file and opens it in an editor. No notification is produced for a canceled task or when there
 * are no errors or warnings.
 */
package com.jetbrains.cidr.external.system.ui

import com.intellij.notification.Notification
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.external.system.ExternalBundle
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache.Message

class CompilerInfoNotificationBuilder(
  private val messages: MultiMap<String, Message>,
  private val isCanceled: Boolean
) {

  /**
   * Returns the notification that was shown, or null when nothing was shown.
   */
  fun notify(project: Project): Notification? {
    if (isCanceled) {
      // no need to be notified if task canceled
      return null
    }

    // Messages of any other type are left out of both counts.
    val errors = messages.values().filter { it.type == Message.Type.ERROR }
    val warnings = messages.values().filter { it.type == Message.Type.WARNING }
    val hasErrors = errors.isNotEmpty()
    val hasWarnings = warnings.isNotEmpty()
    if (!hasErrors && !hasWarnings) {
      return null
    }

    // Errors outrank warnings. For example, 2 errors and 5 warnings give the error title and ERROR
    // type, with the counts 2 and 5 formatted into the content.
    val title = when {
      hasErrors -> CidrWorkspaceBundle.message("collect.compiler.info.error.message")
      hasWarnings -> CidrWorkspaceBundle.message("collect.compiler.info.warning.message")
      else -> ExternalBundle.message("collect.compiler.info.task.finish.successful.message")
    }
    val content = ExternalBundle.message("compiler.info.notification.count.errors", errors.size, warnings.size)
    val type = if (hasErrors) NotificationType.ERROR else NotificationType.WARNING
    val notification = NOTIFICATION_GROUP.createNotification(title, content, type)
    notification.addAction(ShowCompilerInfoErrors(project))
    notification.notify(project)
    return notification
  }

  /**
   * This is an inner class, so it reads the enclosing builder's messages when the action is
   * clicked.
   */
  private inner class ShowCompilerInfoErrors(val project: Project)
    : DumbAwareAction(ExternalBundle.message("compiler.info.show.error.text"),
                      ExternalBundle.message("compiler.info.show.error.description"), null) {

    private fun isAvailable(): Boolean {
      return !project.isDisposed
    }

    override fun update(e: AnActionEvent) {
      // The action is disabled once the project has been disposed.
      e.presentation.isEnabled = isAvailable()
    }

    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
      // This check is repeated because the project may be disposed between update and the click.
      if (!isAvailable()) return

      // All messages, including those that are neither errors nor warnings, are written one per
      // line in the map's value order.
      val content = StringBuilder()
      messages.values().forEach {
        content.append(it.text).append('\n')
      }

      val file = LightVirtualFile(ExternalBundle.message("compiler.info.editor.file.name"), PlainTextFileType.INSTANCE, content)
      // The file opens without taking keyboard focus.
      FileEditorManager.getInstance(project).openFile(file, /*focusEditor*/ false)
    }
  }

  companion object {
    /**
     * This group is shared by every builder, and its sticky balloons stay on screen until the user
     * dismisses them.
     */
    val NOTIFICATION_GROUP: NotificationGroup = NotificationGroup(
      "Compiler Info Messages",
      NotificationDisplayType.STICKY_BALLOON,
      true,
      null,
      null,
      ExternalBundle.message("compiler.info.notification.group.display.id"),
    )
  }
}
