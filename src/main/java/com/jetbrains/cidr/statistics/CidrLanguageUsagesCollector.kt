/*
 * Reports which source-file extensions occur among files of the OC file type in a project's
 * sources. getMetrics scans the file type index under read access and skips header files. It keeps
 * each distinct extension, recording any extension outside the source list as "Other", and emits
 * one source.file event per entry.
 */
package com.jetbrains.cidr.statistics

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.psi.search.FileTypeIndex
import com.jetbrains.cidr.lang.OCFileType
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope
import com.intellij.util.Processor

class CidrLanguageUsagesCollector : ProjectUsagesCollector() {
  private val GROUP = EventLogGroup("oc.source.extensions", 5)
  /**
   * Upper- and lower-case spellings are separate allowed values, and "Other" stands for every
   * extension not in the source list.
   */
  private val EXTENSION_FIELD = EventFields.String("extension", listOf("c", "i", "ii", "cc", "cp", "cxx", "cpp", "c++", "m", "mm",
                                                                        "C", "I", "II", "CC", "CP", "CXX", "CPP", "C++", "M", "MM", "cu", "cuh", "Other"))

  private val SOURCE_FILE = GROUP.registerEvent("source.file", EXTENSION_FIELD)

  override fun requiresReadAccess(): Boolean = true

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val extensions = HashSet<String>()

    FileTypeIndex.processFiles(OCFileType.INSTANCE, Processor { file ->
      ProgressManager.checkCanceled()
      if (!OCFileTypeHelpers.isHeaderFile(file.name)) {
        // A file with no extension adds nothing.
        file.extension?.let {
          if (it in OCFileTypeHelpers.sourceExtensions()) {
            // Because this is a set, fifty .cpp files still yield a single "cpp" event.
            extensions.add(it)
          } else {
            extensions.add("Other")
          }
        }
      }
      // Returning true keeps the scan going through every file in scope.
      true
    }, OCSearchScope.getProjectSourcesScope(project))

    return extensions.map { SOURCE_FILE.metric(it) }.toSet()
  }

  override fun getGroup(): EventLogGroup = GROUP
}
