package com.intellij.profiler.clion

import com.intellij.xdebugger.attach.XAttachProcessPresentationGroup

/** The attach list's group of the local processes a profiler can attach to. */
object ProfilerPresentationGroup {
  private val group by lazy { XAttachProcessPresentationGroup(0, CPPProfilerBundle.message("profiler.attach.group.name")) }

  fun getPresentationGroup(): XAttachProcessPresentationGroup = group
}
