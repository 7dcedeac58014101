/*
 * Adds RTOS awareness to GDB debug sessions. When the project's RTOS settings are enabled,
 * configure queues a driver command that imports a Python script into GDB, calls $rtos_init with
 * the configured RTOS name and decodes the printed JSON map, whose "name" entry selects the
 * detected RTOS. For FreeRTOS, Azure, and Zephyr with a complete configuration, it installs a
 * thread/frame delegate on the GDBDriver. RtosCommonCommands then reports RTOS tasks as threads.
 * Around each frame, variable, data, children or evaluation request for an RtosLLThread or
 * RtosLLValue, it switches GDB into that task's stack context and switches back afterwards.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos

import com.intellij.execution.ExecutionException
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos.freertos.FreeRtosDataManager
import com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos.freertos.FreeRtosPosixPort
import com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos.freertos.FreeRtosRegistry
import com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos.zephyr.isZephyrConfigurationComplete
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebugProcessConfigurator
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.LLValueData
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBTuple
import java.util.concurrent.CompletableFuture
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class GdbRtosSupport : CidrDebugProcessConfigurator {
  
  /**
   * Set from the "name" entry returned by $rtos_init, and stays null while nothing is reported;
   * only the queued command assigns it.
   */
  private var rtosType: RtosType? = null
  
  override fun configure(process: CidrDebugProcess) {
    val configuration = process.runParameters.debuggerDriverConfiguration
    // Only GDB driver configurations get RTOS support; any other debugger leaves the session
    // untouched.
    if (configuration !is GDBDriverConfiguration) return
    val project = process.project
    val state = RtosSettings.getState(project)
    if (!state.isRtosEnabled) return
    
    RtosUsagesCollector.logTryDetectRtos(project, state.rtosType)
    
    // The import runs before $rtos_init is printed, so both commands must keep this order inside
    // the same queued callback.
    process.postCommand { driver ->
      try {
        driver.executeInterpreterCommand(-1, -1,
                                         "python " + generateRtosImportScript(configuration, state.rtosType))

        val consoleOutput = driver.executeInterpreterCommand(-1, -1, "p/r \$rtos_init(\"${state.rtosType.name}\")")
        // If the console output does not decode as a string-to-string map, the callback returns
        // without installing any delegate.
        val result = tryDecodeJsonFromConsoleOutput(consoleOutput, MapSerializer(String.serializer(), String.serializer()))
                     ?: return@postCommand
        result["name"]?.let { name ->
          if(!name.isBlank()) {
            // The reported name must match an RtosType constant exactly, for example "FREERTOS".
            rtosType = RtosType.valueOf(name)

            if(rtosType == RtosType.FREERTOS) {
              val dataManager = FreeRtosDataManager(process, driver)
              FreeRtosRegistry.registerObjectsTab(process, dataManager)

              // Only a POSIX-port FreeRTOS target debugged on Linux gets the FreeRtosPosixPort
              // delegate; every other FreeRTOS target uses the common commands.
              if (dataManager.config.isPosix && SystemInfo.isLinux) {
                (driver as GDBDriver).threadFrameInfoDriverDelegate = FreeRtosPosixPort()
              } else {
                (driver as GDBDriver).threadFrameInfoDriverDelegate = RtosCommonCommands()
              }

              RtosUsagesCollector.logRtosDetected(process.project, RtosType.FREERTOS)
            } else if (rtosType == RtosType.ZEPHYR && isZephyrConfigurationComplete(process.project, driver) ||
                       rtosType == RtosType.AZURE) {
              (driver as GDBDriver).threadFrameInfoDriverDelegate = RtosCommonCommands()
              // Because && binds tighter than ||, Zephyr needs isZephyrConfigurationComplete to be
              // true while Azure is accepted unconditionally; rtosType was just assigned, so the
              // !! cannot fail.
              RtosUsagesCollector.logRtosDetected(process.project, rtosType!!)
            }
          }
        }
        
      }
      catch (e: ExecutionException) {
        // An ExecutionException from either interpreter command is only logged, and the driver
        // keeps its default delegate.
        CidrDebuggerLog.LOG.info("RTOS integration state: ${state.rtosType}, RTOS has not been found")
      }
    }
  }

  inner class RtosCommonCommands : GDBDriver.ThreadFrameInfoDriverDelegate {
    
    override fun doReadStopPlaceAsync(bridge: GDBDriver.Bridge,
                                      driver: GDBDriver,
                                      stopTuple: GDBTuple): CompletableFuture<DebuggerDriver.StopPlace?> {
      // The lambda hands the default GDB stop-place reading to rtosDoReadStopPlaceAsync as its
      // fallback.
      return rtosDoReadStopPlaceAsync(bridge, stopTuple) {
        super.doReadStopPlaceAsync(bridge, driver, stopTuple)
      }
    }

    override fun getThreads(bridge: GDBDriver.Bridge, driver: GDBDriver): MutableList<LLThread> {
      // Each query for the thread list is sent as a silent request, and its console output is
      // returned to getRtosThreads.
      return getRtosThreads(bridge) { threadBridge, command ->
        threadBridge.sendSilentRequestAndGetOutput(command)
      }
    }

    // Runs the callable with the debugger temporarily switched to the task's stack context
    fun <T> switchTaskContextAndExecute(bridge: GDBDriver.Bridge, task: RtosLLThread, callable: () -> T): T {
      // If the current stop frame's program counter equals the task's, that task is already the
      // live context, so no switch is issued.
      val programCounter = bridge.stopPlace?.frame?.programCounter
      if (programCounter == task.programCounter) {
        return callable()
      }
      
      bridge.sendSilentRequestAndGetOutput("p/s 1")
      // The task's saved stack top address tells $rtos_switch_thread which context to load.
      bridge.sendSilentRequestAndGetOutput("p/r \$rtos_switch_thread(${task.stackTopAddress})")

      try {
        return callable()
      } finally {
        bridge.sendSilentRequestAndGetOutput("p/r \$rtos_switch_back()")
      }
    }
    
    override fun getFrames(bridge: GDBDriver.Bridge, thread: LLThread, from: Int,
                           count: Int, untilFirstLineWithCode: Boolean
    ): DebuggerDriver.ResultList<LLFrame> {
      if (thread is RtosLLThread) {
        return bridge.executeCommand {
          switchTaskContextAndExecute(bridge, thread) {
            bridge.doGetFrames(1, from, count, untilFirstLineWithCode)
          }
        }
      } 

      return super.getFrames(bridge, thread, from, count, untilFirstLineWithCode)
    }

    override fun getVariables(bridge: GDBDriver.Bridge, thread: LLThread, frame: LLFrame): MutableList<LLValue> {
      if (thread is RtosLLThread) {
        return bridge.executeCommand(GDBDriver.SuspendedCommand {
          switchTaskContextAndExecute(bridge, thread) {
            // Each variable is wrapped with its task and frame index, so getData and
            // getVariableChildren can switch back into the same task later.
            return@switchTaskContextAndExecute bridge.doGetFrameVariables(thread.gdbThreadId, frame.index).map {
              RtosLLValue(thread, frame.index, it)
            }.toMutableList()
          }
        })
      }

      return super.getVariables(bridge, thread, frame)
    }

    override fun getData(bridge: GDBDriver.Bridge, value: LLValue): LLValueData {
      if (value is RtosLLValue) {
        return bridge.executeCommand(GDBDriver.SuspendedCommand {
          switchTaskContextAndExecute(bridge, value.myRtosLLThread) {
            bridge.doLoadVariableData(value)
          }
        })
      }

      // Plain values are loaded directly in the current context, without a suspended command or a
      // context switch.
      return bridge.doLoadVariableData(value)
    }

    override fun getVariableChildren(bridge: GDBDriver.Bridge, value: LLValue, from: Int, count: Int): DebuggerDriver.ResultList<LLValue> {
      if (value is RtosLLValue) {
        return bridge.executeCommand(GDBDriver.SuspendedCommand {
          switchTaskContextAndExecute(bridge, value.myRtosLLThread) {
            bridge.doGetVariableChildren(value, from, count)
          }
        })
      }

      return bridge.doGetVariableChildren(value, from, count)
    }

    override fun evaluate(bridge: GDBDriver.Bridge, 
                 thread: LLThread,
                 frame: LLFrame, 
                 expression: String, 
                 language: DebuggerDriver.DebuggerLanguage?): LLValue {
      if (thread is RtosLLThread) {
        return bridge.executeCommand(object : GDBDriver.EvaluationCommand<LLValue>(expression) {
          override fun call(): LLValue {
            return switchTaskContextAndExecute(bridge, thread) {
              bridge.doEvaluate(thread.gdbThreadId, frame.index, expression, language)
            }
          }
        })
      }

      // Ordinary threads are evaluated by their regular id, whereas RTOS tasks above use
      // gdbThreadId inside the switched context.
      return bridge.doEvaluate(thread.id, frame.index, expression, language)
    }
  }
}
