/*
 * Turns a recorded perf dump into a call tree for the profiler UI, and reports any failure as an
 * error state. The dump goes through PerfScriptProcess twice. The first pass turns each sample
 * into a stack of NavigatableNativeCall objects in a DummyCallTreeBuilder. The second pass, with
 * the flag set to true, runs as a background task and writes source file and line data into the
 * same PerfNavigationMap. Every call object holds a reference to that map. Both passes build map
 * keys with the same binary-name and function-name helpers.
 */
package com.intellij.profiler.clion.perf

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.FileBasedProfilerProcess
import com.intellij.profiler.LegacyBridgeProfilerConfiguration
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.NewCallTreeOnlyProfilerData
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.clion.NativeTargetProcess
import com.intellij.profiler.clion.profilerMessage
import com.intellij.profiler.fastRemoveCppFunctionArgs
import com.intellij.profiler.model.NativeThread
import com.intellij.profiler.ui.NativeCallStackElementRenderer
import com.intellij.psi.NavigatablePsiElement
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import java.io.File

class PerfProfilerProcess(
  perfProcessHandler: BaseProcessHandler<*>,
  outputPerfDataFile: File,
  processName: String,
  project: Project,
  val attachedTimestamp: Long,
  private val navigatableClass: Class<out NavigatablePsiElement> = OCFunctionDeclaration::class.java
) : FileBasedProfilerProcess<NativeTargetProcess>(
  project,
  NativeTargetProcess(perfProcessHandler.process.pid().toInt(), processName),
  outputPerfDataFile
) {
  companion object {
    private val staticLogger = Logger.getInstance(PerfProfilerProcess::class.java)
  }

  override val profilerConfiguration = LegacyBridgeProfilerConfiguration("legacy.perf", "Perf")
  val helpId = "procedures.profiler"
  override val LOG: Logger = staticLogger

  init {
    initTargetProcessLifecycleListener(perfProcessHandler)
  }

  /**
   * Any failure while reading becomes a ProfilerError carrying the exception message, or an empty
   * message if there is none.
   */
  override fun readPreparedDump(dump: File, indicator: ProgressIndicator): ProfilerState {
    try {
      return processPerfData(dump, indicator)
    }
    catch (e: Throwable) {
      // Cancellation is rethrown so the progress framework sees it, instead of it being shown as a
      // profiler error.
      if (e is ProcessCanceledException) {
        throw e
      }
      LOG.warn("Error while reading dump from ${dump.path}", e)
      return ProfilerError(e.message.orEmpty())
    }
  }

  override fun canBeStopped() = false

  private fun processPerfData(dump: File, indicator: ProgressIndicator): ProfilerState {
    val chartBuilder = DummyCallTreeBuilder<BaseCallStackElement>()
    val navigationMap = PerfNavigationMap()

    PerfScriptProcess.execute(dump.path, false, { sample ->
      addStackToChart(chartBuilder, sample, navigationMap)
    }, indicator)

    // This pass is queued as a cancellable Task.Backgroundable, so DataReady can be returned
    // before navigation data has been fully added to the map.
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, profilerMessage("profiler.processing.navigation.data"), true) {
      override fun run(indicator: ProgressIndicator) {
        PerfScriptProcess.execute(dump.path, true, { sample ->
          sample.frames.forEach { frame ->
            frame.mySourceFileLineData?.let {
              navigationMap.setNavigationData(getBinaryName(frame), getNormalizedFunctionName(frame), it)
            }
          }
        }, indicator)
      }
    })

    val data = NewCallTreeOnlyProfilerData(
      chartBuilder,
      NativeCallStackElementRenderer.INSTANCE
    )

    return DataReady(data, null)
  }

  private fun addStackToChart(
    chartBuilder: DummyCallTreeBuilder<BaseCallStackElement>,
    sample: PerfSample,
    navigationMap: PerfNavigationMap
  ) {
    val threadInfo = NativeThread(sample.threadId, sample.threadName)
    // The parser's frame list is reversed before it goes to the builder, and each sample adds a
    // weight of 1 to its stack.
    val stack = sample.frames.asReversed().map { frame -> createNavigatableNativeCall(frame, navigationMap) }
    chartBuilder.addStack(threadInfo, stack, 1L)
  }

  private fun createNavigatableNativeCall(frame: PerfFrame, navigationMap: PerfNavigationMap): NavigatableNativeCall {
    val binaryName = getBinaryName(frame)
    val functionName = getNormalizedFunctionName(frame)
    val nativeCall = NavigatableNativeCall(binaryName, functionName, navigationMap, navigatableClass)
    // Frames that already carry source data in this pass fill the map straight away, without
    // waiting for the background pass.
    frame.mySourceFileLineData?.let {
      navigationMap.setNavigationData(binaryName, functionName, it)
    }
    return nativeCall
  }

  /**
   * Only the file name is kept, so "/usr/lib/libc.so.6" becomes "libc.so.6".
   */
  private fun getBinaryName(frame: PerfFrame) = File(frame.binary).name

  /**
   * Both passes use this helper, so the function part of the map keys matches between them.
   */
  private fun getNormalizedFunctionName(frame: PerfFrame) = fastRemoveCppFunctionArgs(frame.function, true)
}
