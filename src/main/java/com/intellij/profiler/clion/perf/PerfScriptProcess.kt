/*
 * Runs perf script over a recorded perf data file and hands each parsed sample to a callback.
 * execute first checks that the data file exists and asks PerfUtils for the perf version. It then
 * builds the command from the configured perf executable, choosing the output fields and flags by
 * navigation mode and version. The process's stdout is fed line by line into a PerfScriptParser,
 * whose finish is tied to process termination.
 */
package com.intellij.profiler.clion.perf

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.FileUtil
import com.intellij.profiler.clion.CPPProfilerSettings
import com.intellij.profiler.clion.profilerMessage

class PerfScriptProcess {

  companion object {
    private val LOG: Logger = Logger.getInstance(PerfScriptProcess::class.java)

    fun execute(perfDataPath: String, withNavigationData: Boolean, onSampleParsed: (PerfSample) -> Unit, indicator: ProgressIndicator) {
      if (!FileUtil.exists(perfDataPath)) {
        LOG.warn("Cannot execute perf script: perf data is not found")
        return
      }
      val perfVersion = PerfUtils.getPerfVersion(indicator)
      val cl = GeneralCommandLine()
      val executablePath = CPPProfilerSettings.instance.state.executablePath
      if (executablePath != null) {
        cl.exePath = executablePath
        if (withNavigationData) {
          // When navigation data is requested but the version is unknown or below major 4, nothing
          // is run and the callback never fires.
          if (!isNavigationSupported(perfVersion)) {
            LOG.info("Navigation is not supported for perf version: ${perfVersion?.toCompactString()}")
            return
          }
          // srcline plus --full-source-path adds source file and line to each sample, which the
          // plain branch omits.
          cl.addParameters("script", "--fields", "comm,tid,ip,sym,dso,srcline", "--full-source-path")
        }
        else {
          cl.addParameters("script", "--fields", "comm,tid,ip,sym,dso")
        }
        // Only perf major 5 or later gets --no-inline; an unknown version skips it.
        if (isNoInlineSupported(perfVersion)) {
          cl.addParameter("--no-inline")
        }
        cl.addParameters("-i", perfDataPath)
        val parser = PerfScriptParser(onSampleParsed)
        val processHandler = PerfUtils.createProcessHandler(cl, parser)
        processHandler.addProcessListener(object : ProcessAdapter() {
          // Hooking finish to termination lets the parser close out its state once output stops,
          // including on cancellation.
          override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
            parser.finish()
          }
        })
        // This call blocks until perf exits or the indicator is cancelled, so all samples are
        // delivered before execute returns.
        processHandler.runProcessWithProgressIndicator(indicator)
      }
      else {
        // A missing executable path throws, unlike a missing data file, which only logs and
        // returns.
        throw ExecutionException(profilerMessage("profiler.exception.perf.empty.path"))
      }
    }

    private fun isNavigationSupported(version: Version?) = version != null && version.major >= 4

    private fun isNoInlineSupported(version: Version?) = version != null && version.major >= 5
  }
}
