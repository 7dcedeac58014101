/*
 * Provides shared helpers for the clangd tool window. They print lines to a console on the UI
 * thread, squeeze text onto one bounded line, open JSON text in an in-memory editor tab, and raise
 * error notifications. The date format is shared state for the package's timestamps.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.json.JsonLanguage
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.ModalityUiUtil
import org.jetbrains.annotations.Nls
import java.text.SimpleDateFormat

/**
 * Formats times as hours.minutes.seconds.milliseconds, for example 14.03.27.045.
 */
internal val DATE_FORMAT = SimpleDateFormat("HH.mm.ss.SSS")

/**
 * Matches a run of line breaks or other whitespace so the whole run can become one space.
 */
private val WHITESPACES = "(\\n|\\r|\\s)+".toRegex()

internal fun printConsole(console: ConsoleView, message: String) {
  // Runs at once when already on the event dispatch thread and is queued otherwise, so the message
  // and its newline are printed together in order.
  ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
    console.print(message, ConsoleViewContentType.NORMAL_OUTPUT)
    console.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
  }
}

internal fun toOneLine(s : String): String {
  // Long text is cut to about 320 characters ending in an ellipsis, with no suffix of the original
  // kept.
  val s = StringUtil.shortenTextWithEllipsis(s, 320, 0);
  // For example "a\n   b" becomes "a b".
  return s.replace(WHITESPACES, " ");
}


internal fun showJsonInEditor(project: Project, text: String, caption: String) {
    // Returns without opening anything once the project is disposed.
    if (project.isDisposed) {
        return
    }
    // The file lives only in memory, is named by the caption and is marked as JSON so the editor
    // highlights it; opening it also focuses it.
    val virtualFile = LightVirtualFile(caption, JsonLanguage.INSTANCE, text)
    FileEditorManager.getInstance(project).openFile(virtualFile, true)
}

internal fun showNotification(project: Project, @Nls message: String) {
    // The group is tied to the clangd tool window, so the message appears there as an error
    // balloon.
    val toolWindowGroup = NotificationGroup.toolWindowGroup("Clang Execute Command", "clangd")
    val notification = toolWindowGroup.createNotification(message, NotificationType.ERROR)
    notification.notify(project)
}
