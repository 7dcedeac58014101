package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos.freertos

import com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos.tryDecodeJsonFromConsoleOutput
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** How the debugged FreeRTOS is built: [isPosix] for the POSIX port, whose tasks are host threads. */
@Serializable
class FreeRtosConfig(@SerialName("posix") val isPosix: Boolean = false)

/** A named kernel object of the FreeRTOS queue registry (a queue, semaphore or mutex) and its handle. */
@Serializable
class FreeRtosObject(val name: String, val address: Long)

/**
 * Reads the FreeRTOS data of a debug session through the import script's helpers. Made on the driver's command
 * thread, where it reads the configuration at once.
 */
class FreeRtosDataManager(val process: CidrDebugProcess, private val driver: DebuggerDriver) {
  val config: FreeRtosConfig =
    tryDecodeJsonFromConsoleOutput(driver.executeInterpreterCommand(-1, -1, "python rtos_freertos_config()"),
                                   FreeRtosConfig.serializer()) ?: FreeRtosConfig()

  /** The objects of the queue registry; call it on the driver's command thread. */
  fun readObjects(): List<FreeRtosObject> =
    tryDecodeJsonFromConsoleOutput(driver.executeInterpreterCommand(-1, -1, "python rtos_freertos_objects()"),
                                   ListSerializer(FreeRtosObject.serializer())) ?: emptyList()
}
