/*
 * Adds CUDA handling to gdb debug sessions whose debugger executable is named cuda-gdb. Once the
 * session is running, it sends "show cuda", and if the output mentions the CUDA Debugger it
 * installs a thread and frame delegate on the driver. That delegate turns stop records carrying a
 * CudaFocus tuple into stop places with a CudaLLThread. For such threads it also restores gdb's
 * CUDA focus before it reads variables or evaluates an expression. Stops and threads without CUDA
 * information go to the default delegate behaviour.
 */
package com.jetbrains.cidr.execution.debugger.backend.gdb

import com.intellij.execution.ExecutionException
import com.intellij.util.PathUtil
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebugProcessConfigurator
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUsagesCollector
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.cuda.CudaLLThread
import java.util.concurrent.CompletableFuture

class CudaSupport : CidrDebugProcessConfigurator {
  override fun configure(process: CidrDebugProcess) {
    val config = process.runParameters.debuggerDriverConfiguration
    // Only the file name of the gdb path is compared, exactly and case-sensitively, so a wrapper
    // with another name is not detected.
    if (config is GDBDriverConfiguration && PathUtil.getFileName(config.gdbExecutablePath) == "cuda-gdb") {
      // The probe is posted to the driver, not run during configuration, so it talks to the live
      // gdb.
      process.postCommand { driver ->
        val output = (driver as GDBDriver).sendSilentRequestAndWaitForDone("show cuda").output
        // The match ignores case.
        if (output.contains("CUDA Debugger", true)) {
          driver.setThreadFrameInfoDriverDelegate(CudaCommands())

          val project = process.project
          CidrDebuggerUsagesCollector.logCudaDetected(project)
        }
      }
    }
  }

  private inner class CudaCommands : GDBDriver.ThreadFrameInfoDriverDelegate {

    override fun doReadStopPlaceAsync(
      bridge: GDBDriver.Bridge, driver: GDBDriver, stopTuple: GDBTuple,
    ): CompletableFuture<DebuggerDriver.StopPlace?> {
      // An empty CudaFocus tuple means the stop has no CUDA context, so the inherited logic reads
      // it.
      val cudaFocus = stopTuple.getTupleOrEmpty("CudaFocus")
      return if (cudaFocus.isEmpty()) {
        super.doReadStopPlaceAsync(bridge, driver, stopTuple)
      }
      else {
        // A missing required field raises ExecutionException, which is logged here; the returned
        // future still completes normally, holding null.
        val stopPlace: DebuggerDriver.StopPlace? = try {
          val thread = CudaLLThread(
            cudaFocus.getRequiredInt("kernel"),
            cudaFocus.getRequiredInt("grid"),
            cudaFocus.getRequiredString("blockIdx"),
            cudaFocus.getRequiredString("threadIdx"),
            cudaFocus.getRequiredInt("device"),
            cudaFocus.getRequiredInt("sm"),
            cudaFocus.getRequiredInt("warp"),
            cudaFocus.getRequiredInt("lane")
          )

          val frameTuple = stopTuple.getRequiredTupleOrThrow("frame") {
            ExecutionException(GDBBundle.message("error.cannot.read.stop.place", stopTuple))
          }

          val frame = bridge.doReadFrame(0, frameTuple)
          // The return value is read with the CUDA thread's id and the index of the frame just
          // read.
          DebuggerDriver.StopPlace(thread, frame, bridge.doReadReturnValue(stopTuple, thread.id, frame.index))
        }
        catch (e: ExecutionException) {
          CidrDebuggerLog.LOG.error(e)
          null
        }

        // All work above is synchronous, so the future is already completed.
        CompletableFuture.completedFuture(stopPlace)
      }
    }

    override fun getVariables(bridge: GDBDriver.Bridge, thread: LLThread, frame: LLFrame): List<LLValue> =
      switchContextIfNeededAndExecute(
        bridge,
        thread,
        { bridge.doGetVariables(frame) },
        { super.getVariables(bridge, thread, frame) }
      )

    override fun evaluate(
      bridge: GDBDriver.Bridge, thread: LLThread, frame: LLFrame, expression: String, language: DebuggerDriver.DebuggerLanguage?,
    ): LLValue = switchContextIfNeededAndExecute(
      bridge,
      thread,
      { bridge.doEvaluate(frame, expression, language) },
      { super.evaluate(bridge, thread, frame, expression, language) },
    )

    private fun <T> switchContextIfNeededAndExecute(
      bridge: GDBDriver.Bridge,
      thread: LLThread,
      switchedContextExecutor: () -> T,
      defaultExecutor: () -> T,
    ): T = if (thread is CudaLLThread) {
      // The focus query, the optional focus restore and the action all run inside one
      // SuspendedCommand passed to executeCommand.
      bridge.executeCommand(GDBDriver.SuspendedCommand<T> {
        // Restore the thread's CUDA focus if gdb has none before running in its context
        val consoleOutput = bridge.sendSilentRequestAndGetOutput("cuda kernel")
        if (consoleOutput.startsWith("Focus is not set")) {
          // With kernel 1 and grid 2 this starts "cuda kernel 1 grid 2 thread …"; note that thread
          // comes before block here, unlike the constructor order.
          bridge.sendSilentRequestAndGetOutput(
            "cuda kernel " + thread.kernel +
            " grid " + thread.grid +
            " thread " + thread.threadIdx +
            " block " + thread.blockIdx +
            " device " + thread.device +
            " sm " + thread.sm +
            " warp " + thread.warp +
            " lane " + thread.lane
          )
        }
        switchedContextExecutor()
      })
    }
    else {
      // Non-CUDA threads skip the focus query and use the inherited implementation.
      defaultExecutor()
    }
  }
}
