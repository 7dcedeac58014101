/*
 * Writes statistics about one file's symbol table pack to a new text file in the user's home
 * directory, then posts an information notification that gives the file's path. The action is
 * enabled only when the event carries both a project and a virtual file. Both update and
 * actionPerformed look up the file through getFile, so the enabled check and the action use the
 * same data.
 */
package com.jetbrains.cidr.lang.actions

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.SystemProperties
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache
import java.io.File
import java.io.PrintWriter

class OCDumpFileSymbolStatsAction : AnAction(), DumbAware {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = getFile(e) ?: return
    val outFile = FileUtil.createTempFile(File(SystemProperties.getUserHome()), "file_symbols", ".txt", false, false)
    // The use block closes the writer after the dump returns or throws, so the file is finished
    // before its path is announced.
    outFile.bufferedWriter().use { out -> FileSymbolTablesCache.getInstance(project).dumpTablePackStats(file, PrintWriter(out)) }

    Notifications.Bus.notify(Notification("System Messages", OCBundle.message("dump.file.symbol.stats"),
                                          OCBundle.message("symbol.table.dump.stats.action", outFile.path),
                                          NotificationType.INFORMATION))
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && getFile(e) != null
  }

  /**
   * Runs update on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  private fun getFile(e: AnActionEvent) = e.getData(CommonDataKeys.VIRTUAL_FILE)
}
