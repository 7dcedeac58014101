/*
 * Shared helpers for running perf: default profiler settings, a process handler that streams
 * stdout into a line parser, an LRU map factory, and a perf version probe. getPerfVersion reuses
 * createProcessHandler, so version detection and perf script both stream output the same way
 * rather than buffering it.
 */
package com.intellij.profiler.clion.perf

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.execution.process.CapturingProcessAdapter
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.FileUtil
import com.intellij.profiler.LineByLineParser
import com.intellij.profiler.clion.CPPProfilerSettings
import com.intellij.profiler.dtrace.SimpleProfilerSettingsState
import com.intellij.util.VersionUtil
import java.util.LinkedHashMap
import kotlin.text.Regex

class PerfUtils {
  companion object {
    /**
     * Computed on first access only, so the PATH lookup for perf happens once per session.
     */
    val defaultPerfSettings: SimpleProfilerSettingsState by lazy {
      createDefaultPerfSettings()
    }

    /**
     * perf from the PATH, sampling with call graphs into the temp directory.
     */
    private fun createDefaultPerfSettings(): SimpleProfilerSettingsState =
      SimpleProfilerSettingsState(PathEnvironmentVariableUtil.findInPath("perf")?.path, 10000,
                                  FileUtil.getTempDirectory(), true, listOf("--call-graph", "dwarf"))

    /**
     * Only the text after "perf version " is passed to the version parser.
     */
    private val VERSION_PATTERN = Regex("perf version (.*)").toPattern()

    /**
     * Only STDOUT reaches the parser; stderr and system text are dropped.
     */
    fun createProcessHandler(cl: GeneralCommandLine, parser: LineByLineParser): CapturingProcessHandler {
      val processHandler = object : CapturingProcessHandler(cl) {
        // output is consumed by the parser, so nothing is captured here
        override fun createProcessAdapter(processOutput: ProcessOutput): CapturingProcessAdapter {
          return object : CapturingProcessAdapter() {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
          }
        }
      }
      processHandler.addProcessListener(object : ProcessAdapter() {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          if (outputType == ProcessOutputTypes.STDOUT) {
            parser.consume(event.text)
          }
        }
      })
      return processHandler
    }

    /**
     * Access order is true, so reads move an entry to the newest end; for example, with capacity
     * 2, putting a and b, reading a, then putting c evicts b.
     */
    fun <T,V> createLRUCache(maxCapacity: Int, loadFactor: Float): LinkedHashMap<T,V> {
      return object : LinkedHashMap<T, V>(maxCapacity, loadFactor, true) {
        /**
         * Eviction runs after each insert, so the map holds at most maxCapacity entries.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<T, V>?): Boolean = size > maxCapacity
      }
    }

    /**
     * Runs the configured executable with --version and returns the version parsed from the first
     * line matching the pattern.
     */
    fun getPerfVersion(indicator: ProgressIndicator): Version? {
      val perfExecutablePath = CPPProfilerSettings.instance.state.executablePath
      val cl = GeneralCommandLine(perfExecutablePath, "--version")
      val version = Ref.create<Version>()
      val handler = createProcessHandler(cl, object : LineByLineParser() {
        override fun consumeLine(line: String) {
          // A line that fails to parse leaves the Ref null, so later lines still get a chance.
          if (version.isNull) {
            version.set(VersionUtil.parseVersion(line, VERSION_PATTERN))
          }
        }
      })
      handler.runProcessWithProgressIndicator(indicator)
      if (!version.isNull) {
        return version.get()
      }
      else {
        // Null means no output line matched, and callers treat null as an unsupported version.
        return null
      }
    }
  }
}
