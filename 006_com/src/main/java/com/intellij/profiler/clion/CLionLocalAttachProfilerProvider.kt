/*
 * Offers CLion's local-attach action one DTrace-based profiler for the chosen process and places
 * it in the CLion local attach group. Every process gets the same one-element list, and the
 * project and context holder are not consulted.
 */
package com.intellij.profiler.clion

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.UserDataHolder
import com.intellij.profiler.api.XLocalAttachProfiler
import com.intellij.profiler.api.XLocalAttachProfilerProvider
import com.intellij.profiler.clion.dtrace.DTraceAttachProfiler
import com.jetbrains.cidr.cpp.execution.debugger.CLionLocalAttachGroup

class CLionLocalAttachProfilerProvider : XLocalAttachProfilerProvider {
  override fun getAvailableProfilers(project: Project,
                                     process: ProcessInfo,
                                     contextHolder: UserDataHolder): List<XLocalAttachProfiler> {
    return listOf(DTraceAttachProfiler(process))
  }

  /**
   * Only macOS enables this provider, in line with the DTrace profiler it returns.
   */
  override fun isEnabled(): Boolean = SystemInfo.isMac

  override fun getPresentationGroup(): CLionLocalAttachGroup = CLionLocalAttachGroup.INSTANCE
}
