/*
 * Reports which kinds of C-family source files a project contains, as one usage event per distinct
 * extension. getMetrics walks every file of the OC file type in the project's source scope through
 * FileTypeIndex and uses collectExtension as the per-file callback. That callback fills a HashSet
 * owned by that one getMetrics call, so duplicate extensions collapse to one entry. Header files
 * and files without an extension add nothing. Extensions outside the known source list are all
 * reported as "Other".
 */
package com.jetbrains.cidr.statistics

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FileTypeIndex
import com.jetbrains.cidr.lang.OCFileType
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope

class CidrLanguageUsagesCollector : ProjectUsagesCollector() {
  /**
   * The platform runs getMetrics under read access when this returns true, which the FileTypeIndex
   * query in getMetrics relies on.
   */
  override fun requiresReadAccess(): Boolean = true

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val sourceFileExtensions = HashSet<String>()
    FileTypeIndex.processFiles(OCFileType.INSTANCE, { file -> collectExtension(sourceFileExtensions, file) },
                               OCSearchScope.getProjectSourcesScope(project))
    // Each distinct extension gives one event, so a project with a.cpp, b.cpp and c.m yields two
    // events: "cpp" and "m".
    return sourceFileExtensions.map { SOURCE_FILE.metric(it) }.toSet()
  }

  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  /**
   * Always returns true, so the index walk continues through every file; the cancellation check
   * lets a long walk stop early.
   */
  private fun collectExtension(extensions: HashSet<String>, file: VirtualFile): Boolean {
    ProgressManager.checkCanceled()

    if (!OCFileTypeHelpers.isHeaderFile(file.name)) {
      val extension = file.extension
      // A file with no extension adds nothing to the set.
      if (extension != null) {
        if (OCFileTypeHelpers.sourceExtensions().contains(extension)) {
          extensions.add(extension)
        }
        else {
          // Every extension missing from sourceExtensions is reported under the single value
          // "Other".
          extensions.add("Other")
        }
      }
    }
    return true
  }

  companion object {
    private val GROUP = EventLogGroup("oc.source.extensions", 3)

    /**
     * The allowed values are case-sensitive, so upper-case spellings are listed separately from
     * lower-case ones; "Other" is listed too, because collectExtension can add it.
     */
    private val EXTENSION_FIELD: StringEventField =
      EventFields.String("extension", listOf("c",
                                             "i",
                                             "ii",
                                             "cc",
                                             "cp",
                                             "cxx",
                                             "cpp",
                                             "c++",
                                             "m",
                                             "mm",
                                             "C",
                                             "I",
                                             "II",
                                             "CC",
                                             "CP",
                                             "CXX",
                                             "CPP",
                                             "C++",
                                             "M",
                                             "MM",
                                             "Other"))

    private val SOURCE_FILE: EventId1<String> = GROUP.registerEvent("source.file", EXTENSION_FIELD)
  }
}
