// Stand-in for the host profiler's XLocalAttachProfilerProvider: offers, for a local process chosen in the attach
// list, the profilers that can attach to it, shown under its presentation group.
package com.intellij.profiler.api

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.xdebugger.attach.XAttachProcessPresentationGroup

interface XLocalAttachProfilerProvider {
  val isEnabled: Boolean

  fun getPresentationGroup(): XAttachProcessPresentationGroup

  fun getAvailableProfilers(project: Project, process: ProcessInfo, contextHolder: UserDataHolder): List<XLocalAttachProfiler>
}
