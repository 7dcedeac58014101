/*
 * Gathers CMake messages for tests, either added directly or parsed from a process's output once
 * it terminates. attachToProcess buffers all text the process emits and, on termination, feeds it
 * line by line through CMakeOutputFilter, then appends the resulting messages. getMessages first
 * waits for an attached process to finish, so callers see parsed output only after termination.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.cpp.cmake.console.CMakeOutputFilter
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import org.jetbrains.annotations.TestOnly
import java.nio.file.Path
import java.util.concurrent.TimeoutException

class CMakeMessagesCollector(
  private val project: Project?,
  private val environment: CPPEnvironment?,
  private val baseDir: Path?
) {
  private var handler: ProcessHandler? = null
  private val messages: MutableList<CMakeMessage> = ArrayList()

  @TestOnly
  @Synchronized
  fun attachToProcess(handler: ProcessHandler) {
    this.handler = handler

    val output = StringBuilder()
    handler.addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        output.append(event.text)
      }

      override fun processTerminated(event: ProcessEvent) {
        val filter = CMakeOutputFilter(project, environment, baseDir)
        // Running end offset of each line within the whole output, separators included; for the
        // lines "a\n" and "bc\n" the filter receives 2 and then 5.
        var entireLength = 0
          for (line in StringUtil.splitByLinesKeepSeparators(output.toString())) {
          entireLength += line.length
          filter.applyFilter(line, entireLength)
        }

        messages.addAll(filter.finishAndGetMessages())
      }
    })
  }

  @TestOnly
  @Synchronized
  fun addMessage(message: CMakeMessage){
    messages.add(message)
  }

  @TestOnly
  @Synchronized
  fun addMessages(messages: List<CMakeMessage>){
    this.messages.addAll(messages)
  }

  @TestOnly
  @Synchronized
  fun getMessages(): List<CMakeMessage> {
    // With no attached process, the collected messages are returned without waiting.
    handler?.apply {
      if(!waitFor(1_000_000)) {
        throw TimeoutException("CMake didn't finish in 1 minute")
      }
    }

    return messages
  }
}
