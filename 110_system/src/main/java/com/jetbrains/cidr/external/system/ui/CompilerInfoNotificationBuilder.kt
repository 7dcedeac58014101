/*
 * Builds and shows one balloon summarizing compiler-info messages, or returns null when there is
 * nothing to report. Errors take priority over warnings for the title and type. An attached action
 * writes every message's text into an in-memory plain-text file and opens it in the editor.
 */
package com.jetbrains.cidr.external.system.ui

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.external.system.ExternalBundle
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache

/**
 * Messages are grouped by string key. When isCanceled is true, no notification is built. The group
 * defaults to the shared companion group.
 */
class CompilerInfoNotificationBuilder(
  private val messages: MultiMap<String, CompilerInfoCache.Message>,
  private val isCanceled: Boolean,
  private val notificationGroup: NotificationGroup = NOTIFICATION_GROUP
) {
  fun notify(project: Project): Notification? {
    // A canceled run produces no notification at all, even if it collected errors.
    if (isCanceled) return null

    val errors = messages.values().filter { it.type == CompilerInfoCache.Message.Type.ERROR }
    val warnings = messages.values().filter { it.type == CompilerInfoCache.Message.Type.WARNING }

    val hasErrors = errors.isNotEmpty()
    val hasWarnings = warnings.isNotEmpty()

    // Messages of any other type do not count, so a map holding only those yields null.
    if (!hasErrors && !hasWarnings) return null

    // Any error selects the error title and type: for example, 2 errors and 5 warnings give an
    // ERROR balloon whose content carries the counts 2 and 5.
    val title = if (hasErrors) CidrWorkspaceBundle.message("collect.compiler.info.error.message")
    else CidrWorkspaceBundle.message("collect.compiler.info.warning.message")
    val content = ExternalBundle.message("compiler.info.notification.count.errors", errors.size, warnings.size)
    val type = if (hasErrors) NotificationType.ERROR else NotificationType.WARNING

    val notification = notificationGroup.createNotification(title, content, type)
    notification.addAction(NotificationAction.create(ExternalBundle.messagePointer("compiler.info.show.error.text")) { e, _ ->
      val p = e.project ?: return@create
      if (!p.isDisposed) {
        val fileContent = StringBuilder()
        // Every message is written here, whatever its type, one per line in the map's iteration
        // order.
        for (message in messages.values()) {
          fileContent.append(message.text).append('\n')
        }

        val file = LightVirtualFile(
          ExternalBundle.message("compiler.info.editor.file.name"),
          PlainTextFileType.INSTANCE,
          fileContent)
        // Passing false opens the file without moving focus to the editor.
        FileEditorManager.getInstance(p).openFile(file, false)
      }
    })

    notification.notify(project)
    return notification
  }

  companion object {
    /**
     * Shared default group whose balloons are sticky, so they stay on screen until dismissed.
     */
    val NOTIFICATION_GROUP: NotificationGroup = NotificationGroup(
      "Compiler Info Messages",
      NotificationDisplayType.STICKY_BALLOON,
      true,
      null,
      null,
      ExternalBundle.message("compiler.info.notification.group.display.id")
    )
  }
}
