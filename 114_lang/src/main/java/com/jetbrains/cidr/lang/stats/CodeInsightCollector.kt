/*
 * Logs, as a usage-statistics event, whether code insight works on each file that becomes selected
 * in an editor, but only for files that OCLanguageUtils.isSupported accepts. The Listener reacts
 * to selection changes and moves the work to a pooled thread. There it checks support inside a
 * read action, classifies the file, and logs the status and path through the STATUS event
 * registered in GROUP.
 */
package com.jetbrains.cidr.lang.stats

import com.intellij.ide.scratch.ScratchUtil
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCLanguageUtils
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope
import com.jetbrains.cidr.lang.util.OCCodeInsightUtil
import kotlin.jvm.JvmField

object CodeInsightCollector : CounterUsagesCollector() {
  enum class CodeInsightStatus {
    OK,
    TOO_LARGE,
    NOT_IN_SOURCES,
  }

  private val GROUP = EventLogGroup("cidr.codeInsight", 4)

  /**
   * The event carries the status enum and the file path, which the AnonymizedPath field records in
   * anonymized form.
   */
  @JvmField
  val STATUS: EventId2<CodeInsightStatus, String?> = GROUP.registerEvent("status", EventFields.Enum<CodeInsightStatus>("status"), EventFields.AnonymizedPath)

  override fun getGroup(): EventLogGroup = GROUP

  class Listener : FileEditorManagerListener {
    override fun selectionChanged(event: FileEditorManagerEvent) {
      // When no file became selected, nothing is logged.
      val file = event.newFile ?: return
      // The checks run on a pooled thread rather than the calling thread, and they read file and
      // project data only inside read actions.
      ApplicationManager.getApplication().executeOnPooledThread {
        runReadAction {
          if (OCLanguageUtils.isSupported(file)) {
            logStatus(file, event.manager.project)
          }
        }
      }
    }

    private fun logStatus(file: VirtualFile, project: Project) {
      val (status, filePath) = runReadAction {
        val status = when {
          // The order sets priority: a file without code insight is TOO_LARGE even if it is also
          // outside sources, and scratch files outside project sources and libraries still count
          // as OK.
          !OCCodeInsightUtil.isCodeInsightAvailable(file, project) -> CodeInsightStatus.TOO_LARGE
          !OCSearchScope.isInProjectSourcesOrLibraries(project, file) && !ScratchUtil.isScratch(file) -> CodeInsightStatus.NOT_IN_SOURCES
          else -> CodeInsightStatus.OK
        }
        // Status and path are taken together inside the read action, and logging happens after it
        // ends.
        status to file.path
      }
      STATUS.log(status, filePath)
    }
  }
}
