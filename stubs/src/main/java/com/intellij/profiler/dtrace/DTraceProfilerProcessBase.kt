// Stand-in for the host profiler's DTrace sampling: the CPU profiling script, the parser of what it prints, and the
// profiler process that runs DTrace on a target and builds its call tree when DTrace ends.
package com.intellij.profiler.dtrace

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.LegacyBridgeProfilerConfiguration
import com.intellij.profiler.ProfilerProcess
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.CollapsedProfilerDumpWriter
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.NewCallTreeOnlyProfilerData
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.sudo.SudoProcessHandler
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

val legacyDTraceProfilerConfiguration: LegacyBridgeProfilerConfiguration = LegacyBridgeProfilerConfiguration("legacy.dtrace", "DTrace")

/** Samples the user stacks of the target at the set frequency; prints each thread id, its stack, and the count. */
fun cpuProfilerScript(settings: SimpleProfilerSettingsState): String =
  "profile-${settings.samplingFrequency} /pid == \$target/ { @[tid, ustack()] = count(); } " +
  "END { printa(\"%d\\n%k\\n%@d\\n\\n\", @); }"

/** Reads what [cpuProfilerScript] prints: blocks of a thread id, frames innermost first, and a count. */
class FullDumpParser<T>(private val threadFactory: (String) -> ThreadInfo, private val elementParser: (String) -> T) {
  fun parse(text: String, builder: DummyCallTreeBuilder<T>) {
    for (block in text.split(Regex("\\n\\s*\\n"))) {
      val lines = block.lines().map { it.trim() }.filter { it.isNotEmpty() }
      if (lines.size < 2) continue
      val count = lines.last().toLongOrNull() ?: continue
      val frames = lines.subList(1, lines.size - 1).map(elementParser)
      builder.addStack(threadFactory(lines.first()), frames.asReversed(), count)
    }
  }
}

abstract class DTraceProfilerProcessBase<T>(
  project: Project,
  targetProcess: AttachableTargetProcess,
  val attachedTimestamp: Long,
  val dtraceProcessHandler: SudoProcessHandler
) : ProfilerProcess<AttachableTargetProcess>(project, targetProcess) {
  abstract val helpId: String

  abstract fun createDumpParser(): FullDumpParser<T>

  abstract fun createProfilerData(builder: DummyCallTreeBuilder<T>): NewCallTreeOnlyProfilerData<T>

  abstract fun createDumpWriter(data: NewCallTreeOnlyProfilerData<T>): CollapsedProfilerDumpWriter<T, ThreadInfo>

  init {
    val output = StringBuilder()
    dtraceProcessHandler.addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        synchronized(output) { output.append(event.text) }
      }

      override fun processTerminated(event: ProcessEvent) {
        val builder = DummyCallTreeBuilder<T>()
        createDumpParser().parse(synchronized(output) { output.toString() }, builder)
        state = DataReady(createProfilerData(builder), null)
      }
    })
  }

  companion object {
    /** Starts DTrace with the script on the target and hands its handler to [create]; fails when DTrace can't start. */
    fun <P : DTraceProfilerProcessBase<*>> attachBase(targetProcess: AttachableTargetProcess,
                                                      backgroundOption: PerformInBackgroundOption,
                                                      script: String,
                                                      timeoutInMilliseconds: Int,
                                                      project: Project,
                                                      create: (SudoProcessHandler, String?) -> P): Promise<P> {
      val promise = AsyncPromise<P>()
      try {
        val handler = SudoProcessHandler(GeneralCommandLine("dtrace", "-q", "-p", targetProcess.pid.toString(), "-n", script))
        val process = create(handler, null)
        handler.startNotify()
        promise.setResult(process)
      }
      catch (e: ExecutionException) {
        promise.setError(e)
      }
      return promise
    }
  }
}
