/*
 * Writes statistics for all of the project's symbol tables in FileSymbolTablesCache to a new text
 * file in the user's home directory, then posts an information notification with the file's path.
 * Unlike the per-file dump, this action needs only a project.
 */
package com.jetbrains.cidr.lang.actions

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.SystemProperties
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache
import java.io.File
import java.io.PrintWriter

class OCDumpSymbolTableStatsAction : AnAction(), DumbAware {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // The "symbols" prefix and ".txt" suffix frame a generated temp-file name, so repeated dumps
    // get separate files.
    val outFile = FileUtil.createTempFile(File(SystemProperties.getUserHome()), "symbols", ".txt", false, false)
    outFile.bufferedWriter().use { out -> FileSymbolTablesCache.getInstance(project).dumpStats(PrintWriter(out)) }

    Notifications.Bus.notify(Notification("System Messages", OCBundle.message("dump.symbol.stats"),
                                          OCBundle.message("symbol.table.dump.stats.action", outFile.path),
                                          NotificationType.INFORMATION))
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null
  }

  /**
   * Runs update on the UI thread, unlike the per-file dump action.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
