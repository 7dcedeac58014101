/*
 * Logs a code insight status usage event for each file that becomes selected in an editor. The
 * listener skips a selection with no new file and checks validity under a read action. It then
 * classifies the file in a second read action and logs the status together with the file's path.
 */
package com.jetbrains.cidr.lang.stats

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VirtualFile
import kotlin.jvm.JvmField

class CodeInsightCollector() : CounterUsagesCollector() {
  enum class CodeInsightStatus {
    OK,
    TOO_LARGE,
    NOT_IN_SOURCES
  }

  override fun getGroup(): EventLogGroup = GROUP

  companion object {
    private val GROUP = EventLogGroup("cidr.codeInsight", 2)

    /**
     * Event fields are the status enum, then the anonymized file path, and log must receive values
     * in that same order.
     */
    @JvmField
    val STATUS = GROUP.registerEvent("status",
                       EventFields.Enum("status", CodeInsightStatus::class.java),
                       EventFields.AnonymizedPath
    )

    class Listener : FileEditorManagerListener {
      override fun selectionChanged(event: FileEditorManagerEvent) {
        val file = event.newFile ?: return
        // Only files that are still valid get their status reported
        if (ApplicationManager.getApplication().runReadAction(
            Computable { file.isValid })) {
          logStatus(file, event.manager.project)
        }
      }

      private fun logStatus(file: VirtualFile, project: Project) {
        val (status, path) = ApplicationManager.getApplication().runReadAction(Computable {
          // Source membership is checked first, so a too-large file outside source content is
          // reported as NOT_IN_SOURCES.
          if (!ProjectFileIndex.getInstance(project).isInSourceContent(file)) {
            return@Computable CodeInsightStatus.NOT_IN_SOURCES to file.path
          }
          if (FileUtilRt.isTooLarge(file.length)) {
            return@Computable CodeInsightStatus.TOO_LARGE to file.path
          }
          return@Computable CodeInsightStatus.OK to file.path
        })
        // Logging happens outside the read action, after the status and path have been captured.
        STATUS.log(status, path)
      }
    }
  }
}
