/*
 * Provides local attach profilers chosen by operating system. On macOS it offers a
 * DTraceAttachProfiler for the selected process, on Linux a PerfAttachProfiler, and elsewhere an
 * empty list. The provider reports itself enabled only on those two systems. Its presentation
 * group comes from ProfilerPresentationGroup.
 */
package com.intellij.profiler.clion

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.UserDataHolder
import com.intellij.profiler.api.XLocalAttachProfiler
import com.intellij.profiler.api.XLocalAttachProfilerProvider
import com.intellij.profiler.clion.dtrace.DTraceAttachProfiler
import com.intellij.profiler.clion.perf.PerfAttachProfiler
import com.intellij.xdebugger.attach.XAttachProcessPresentationGroup

class CLionLocalAttachProfilerProvider() : XLocalAttachProfilerProvider {
  override val isEnabled: Boolean get() = SystemInfo.isMac || SystemInfo.isLinux
  override fun getPresentationGroup(): XAttachProcessPresentationGroup = ProfilerPresentationGroup.getPresentationGroup()

  override fun getAvailableProfilers(project: Project,
                                     process: ProcessInfo,
                                     contextHolder: UserDataHolder): List<XLocalAttachProfiler> {
    // macOS is tested first. Each call builds a new single-element list wrapping the given
    // process.
    return when {
      SystemInfo.isMac -> listOf(DTraceAttachProfiler(process))
      SystemInfo.isLinux -> listOf(PerfAttachProfiler(process))
      else -> emptyList()
    }
  }
}
