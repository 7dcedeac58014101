package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos

import com.intellij.execution.ExecutionException
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBTuple
import com.jetbrains.cidr.execution.debugger.memory.Address
import java.util.concurrent.CompletableFuture
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private const val RTOS_SCRIPT = "/rtos/gdb_rtos.py"
private const val THREADS_COMMAND = "python rtos_threads()"

// `p/r $fn(...)` prints a string result as `$1 = "..."` with C escapes.
private val PRINTED_STRING = Regex("""^\$\d+ = "(.*)"$""", RegexOption.DOT_MATCHES_ALL)
private val JSON = Json { ignoreUnknownKeys = true }

/** One task as the import script's `rtos_threads()` lists it. */
@Serializable
private class RtosTask(val id: Long, val name: String, val state: String, val stackTop: Long, val pc: Long,
                       val current: Boolean, val gdbThread: Long)

/**
 * The line that, given to gdb's `python` command, defines the RTOS helpers of rtos/gdb_rtos.py: the convenience
 * functions `$rtos_init(name)`, `$rtos_switch_thread(stack top)` and `$rtos_switch_back()`, and the listing functions
 * `rtos_threads()`, `rtos_freertos_config()`, `rtos_freertos_objects()`, `rtos_zephyr_config()`. The script is passed
 * as text, so it also reaches a gdb on another machine; which RTOS it serves is told later by `$rtos_init`.
 */
@Suppress("UNUSED_PARAMETER")
fun generateRtosImportScript(configuration: GDBDriverConfiguration, rtosType: RtosType): String {
  val script = GdbRtosSupport::class.java.getResourceAsStream(RTOS_SCRIPT)?.use { String(it.readBytes(), Charsets.UTF_8) }
               ?: throw ExecutionException("RTOS support script $RTOS_SCRIPT is missing")
  // A JSON string literal is a valid Python string literal too.
  return "exec(" + Json.encodeToString(String.serializer(), script) + ")"
}

/**
 * Decodes the JSON a gdb command printed: the string of a `p/r` result or, for a `python print(...)`, the text itself.
 * Null when the output is no such JSON.
 */
fun <T> tryDecodeJsonFromConsoleOutput(consoleOutput: String, deserializer: DeserializationStrategy<T>): T? {
  val text = consoleOutput.trim()
  val json = PRINTED_STRING.find(text)?.let { StringUtil.unescapeStringCharacters(it.groupValues[1]) } ?: text
  return try {
    JSON.decodeFromString(deserializer, json)
  }
  catch (e: IllegalArgumentException) {
    null
  }
}

private fun readTasks(output: String): List<RtosTask> =
  tryDecodeJsonFromConsoleOutput(output, ListSerializer(RtosTask.serializer()))
  ?: throw ExecutionException("Cannot read the RTOS tasks: $output")

private fun RtosTask.toThread(): RtosLLThread =
  // The running task is the gdb thread itself; a switched-out one is known by its control block.
  RtosLLThread(if (current) gdbThread else id, name.ifEmpty { "#$id" } + " [$state]", gdbThread,
               Address.fromUnsignedLong(pc), stackTop)

/**
 * The RTOS tasks as threads, read by [send] with the bridge in a suspended command.
 */
fun getRtosThreads(bridge: GDBDriver.Bridge, send: (GDBDriver.Bridge, String) -> String): MutableList<LLThread> {
  val output = bridge.executeCommand(GDBDriver.SuspendedCommand { send(bridge, THREADS_COMMAND) })
  return readTasks(output).mapTo(mutableListOf()) { it.toThread() }
}

/**
 * The stop place [default] reads, with its thread shown as the running RTOS task. When the tasks cannot be read the
 * stop place stays as it is.
 */
fun rtosDoReadStopPlaceAsync(bridge: GDBDriver.Bridge, stopTuple: GDBTuple,
                             default: () -> CompletableFuture<DebuggerDriver.StopPlace?>): CompletableFuture<DebuggerDriver.StopPlace?> =
  default().thenCompose { place ->
    if (place == null) return@thenCompose CompletableFuture.completedFuture(null)
    bridge.executeAsyncCommand(GDBDriver.Command<DebuggerDriver.StopPlace?> {
      val running = try {
        readTasks(bridge.sendSilentRequestAndGetOutput(THREADS_COMMAND)).firstOrNull { it.current }
      }
      catch (e: ExecutionException) {
        null
      }
      if (running == null) place else DebuggerDriver.StopPlace(running.toThread(), place.frame, place.returnValue)
    })
  }
