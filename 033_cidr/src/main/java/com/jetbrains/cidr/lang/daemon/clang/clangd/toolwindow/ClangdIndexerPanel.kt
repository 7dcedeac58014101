package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.json.JsonLanguage
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.ModalityUiUtil

import java.text.SimpleDateFormat

import org.jetbrains.annotations.Nls

internal val DATE_FORMAT: SimpleDateFormat = SimpleDateFormat("HH.mm.ss.SSS")
private val WHITESPACES = "(\\n|\\r|\\s)+".toRegex()

internal fun printConsole(console: ConsoleView, message: String) {
  // The message and its newline go in one runnable, so concurrent prints never interleave between
  // them.
  ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
    console.print(
      message,
      ConsoleViewContentType.NORMAL_OUTPUT
    )
    console.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
  }
}

internal fun toOneLine(s: String): String {
  // The text is cut to 320 characters with the ellipsis at the end, then whitespace runs are
  // collapsed. For example, "a\n  b" becomes "a b".
  val s1 = StringUtil.shortenTextWithEllipsis(s, 320, 0)
  return s1.replace(WHITESPACES, " ")
}

internal fun showJsonInEditor(project: Project, text: String, caption: String) {
  if (project.isDisposed) {
    return
  }

  // This in-memory file uses the caption as its tab name. The JSON language gives it highlighting.
  val file = LightVirtualFile(caption, JsonLanguage.INSTANCE, text)
  FileEditorManager.getInstance(project).openFile(file, true)
}

internal fun showNotification(project: Project, @Nls message: String) {
  val group = NotificationGroupManager.getInstance().getNotificationGroup("Clang Execute Command")
  group.createNotification(message, NotificationType.ERROR).notify(project)
}
