/*
 * Profiles a native process with a DTrace CPU script run under sudo and turns the output into a
 * call tree. The companion's attach builds that script from the stored DTrace settings and passes
 * it to the inherited attachBase, whose callback wraps the returned sudo handler in a new
 * instance. The overrides supply a dump parser, a data holder over the built tree, and a writer
 * that saves it in collapsed form.
 */
package com.intellij.profiler.clion.dtrace

import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.project.Project
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CollapsedProfilerDumpWriter
import com.intellij.profiler.api.NewCallTreeOnlyProfilerData
import com.intellij.profiler.clion.NativeCallDTraceCachingStackElementReader
import com.intellij.profiler.clion.profilerMessage
import com.intellij.profiler.dtrace.DTraceProfilerProcessBase
import com.intellij.profiler.dtrace.FullDumpParser
import com.intellij.profiler.dtrace.cpuProfilerScript
import com.intellij.profiler.model.NativeThread
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.sudo.SudoProcessHandler
import com.intellij.profiler.ui.NativeCallStackElementRenderer
import org.jetbrains.concurrency.Promise

/**
 * Only attach can create an instance because the constructor is private. attachedTimestamp is the
 * wall-clock time in milliseconds at which the attach callback ran, and the dump writer records
 * it.
 */
class CPPDTraceProfilerProcess private constructor(project: Project,
                                                   targetProcess: AttachableTargetProcess,
                                                   attachedTimestamp: Long,
                                                   dtraceProcessHandler: SudoProcessHandler
) : DTraceProfilerProcessBase<BaseCallStackElement>(project, targetProcess, attachedTimestamp, dtraceProcessHandler) {

  override val helpId: String = "procedures.profiler"

  override fun createDumpParser(): FullDumpParser<BaseCallStackElement> {
    // The project's shared reader parses each stack frame. Each thread id becomes a NativeThread
    // whose name is a localized message containing that id.
    val cachingStackElementReader = NativeCallDTraceCachingStackElementReader.getInstance(project)
    return FullDumpParser(
      { NativeThread(it, profilerMessage("profiler.thread.with.id", it)) },
      cachingStackElementReader::parseStackElement
    )
  }

  override fun createProfilerData(builder: DummyCallTreeBuilder<BaseCallStackElement>): NewCallTreeOnlyProfilerData<BaseCallStackElement> {
    return NewCallTreeOnlyProfilerData(builder, NativeCallStackElementRenderer.INSTANCE)
  }

  /**
   * Frames are written by their full name and threads by their name, under the target process's
   * full name and the attach time.
   */
  override fun createDumpWriter(data: NewCallTreeOnlyProfilerData<BaseCallStackElement>): CollapsedProfilerDumpWriter<BaseCallStackElement, ThreadInfo> =
    CollapsedProfilerDumpWriter<BaseCallStackElement, ThreadInfo>(
      data.builder, targetProcess.fullName, attachedTimestamp,
      { stackElement -> stackElement.fullName() },
      { it.name }
    )

  companion object {
    fun attach(targetProcess: AttachableTargetProcess,
               backgroundOption: PerformInBackgroundOption,
               timeoutInMilliseconds: Int,
               project: Project): Promise<CPPDTraceProfilerProcess> {
      val settings = DTraceProfilerSettings.instance.state
      // The callback ignores its second argument and reads the clock itself, so the timestamp
      // marks when the handler arrived rather than when attach was called.
      return attachBase(targetProcess, backgroundOption, cpuProfilerScript(settings), timeoutInMilliseconds, project) { handler, _ ->
        CPPDTraceProfilerProcess(project, targetProcess, System.currentTimeMillis(), handler)
      }
    }
  }
}
