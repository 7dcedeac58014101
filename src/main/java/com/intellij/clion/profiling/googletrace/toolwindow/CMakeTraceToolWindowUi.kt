/*
 * Shows Google trace timelines in the Profiler tool window for CMake profiles whose generation
 * options ask for google-trace profiling output. reloadProfiles reads the enabled profiles from
 * the CMake workspace and maps each one through checkIfProfilingEnable to a trace file container,
 * and the result is kept in profiles. update removes earlier unpinned tabs tagged with the
 * companion key, reloads profiles and then, in a background task, calls addTab for each resolved
 * trace file and reports marker containers as failures. The base class receives the parser
 * factory, panel and usage event ids through overrides.
 */
package com.intellij.clion.profiling.googletrace.toolwindow

import com.jetbrains.cidr.cpp.CLionProfilingBundle
import com.intellij.clion.profiling.eventtrace.parser.events.GoogleTraceEventParser
import com.intellij.clion.profiling.eventtrace.parser.events.JSONTraceEventParser
import com.intellij.clion.profiling.eventtrace.parser.panels.EventTraceTimelineModel
import com.intellij.clion.profiling.eventtrace.parser.panels.TraceEventPanel
import com.intellij.clion.profiling.eventtrace.parser.panels.TraceEventTimeLinePanel
import com.intellij.clion.profiling.eventtrace.toolwindow.EventTraceToolWindowUi
import com.intellij.clion.profiling.googletrace.fus.GoogleTraceUsageCollector
import com.intellij.ide.macro.MacroManager
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Pair
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.console.CidrPathConsoleFilter
import java.nio.file.Path

class CMakeTraceToolWindowUi(project: Project) : EventTraceToolWindowUi<EventTraceTimelineModel>(project) {
  private val parsingFileDurationLogger = GoogleTraceUsageCollector.parsingFileDuration
  private val parsingFailed = GoogleTraceUsageCollector.parsingFailed
  /**
   * A fresh parser is built on each reload and sized by the profile count, with compact and
   * reverseList set on every instance.
   */
  private val parser = { profilesCount: Int -> GoogleTraceEventParser(profilesCount).apply {
    compact = true
    reverseList = true
  } }
  /**
   * Computed during construction, so the workspace is read as soon as the UI is built; update and
   * isEmpty reassign it later.
   */
  private var profiles = reloadProfiles()
  private val panel: TraceEventPanel<EventTraceTimelineModel> = TraceEventTimeLinePanel()

  override fun getParsingFileDurationLogger(): EventId1<Long> = parsingFileDurationLogger

  override fun getParsingFailed(): EventId = parsingFailed

  fun update() {
    val contentsToRemove: MutableList<Content> = ArrayList()
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Profiler")
    if (toolWindow != null) {
      val contentManager = toolWindow.contentManager
      for (content in contentManager.contents) {
        // Comparing against Boolean.TRUE also skips tabs that have no key data, and pinned tabs
        // survive the reload.
        if (java.lang.Boolean.TRUE == content.getUserData(key) && !content.isPinned) {
          contentsToRemove.add(content)
        }
      }
      for (content in contentsToRemove) {
        contentManager.removeContent(content, true)
      }
    }
    profiles = reloadProfiles()
    runButtonReloadClick()
  }

  /**
   * Returns null when the profile is disabled or does not request google-trace, which drops it
   * from profiles. Returns a marker object when the output option is missing or its path cannot be
   * built. For the options "--profiling-format=google-trace --profiling-output=trace.json",
   * tracePathOption is "trace.json".
   */
  private fun checkIfProfilingEnable(profileInfo: CMakeProfileInfo): EventTraceFileContainer? {
    val profile = profileInfo.profile
    if (!profile.enabled) return null
    // Null options become an empty string, which parses to no tokens, so the format check below
    // returns null.
    val options = profile.generationOptions ?: ""
    val parsedOptions = ParametersListUtil.parse(options)
    // Only the exact single token counts, so "--profiling-format google-trace" written as two
    // tokens is not detected.
    if (!parsedOptions.contains("--profiling-format=google-trace")) return null
    // When the output option appears more than once, the first occurrence wins.
    val tracePotentialPathOption = parsedOptions.firstOrNull { it.startsWith("--profiling-output=") }
                                   ?: return OutputProfileOptionNotFoundEventTraceFile
    val tracePathOption = tracePotentialPathOption.substringAfter("--profiling-output=")
    // Layers the profile's CPPEnvironment over the project context so macro expansion can see it.
    val expandMacrosContext: DataContext =
      SimpleDataContext.getProjectContext(project)
        .let { context ->
          SimpleDataContext.builder()
            .setParent(context)
            .apply {
              add(CPPEnvironment.KEY, profileInfo.environment)
            }
            .build()
        }
    // A null expansion leads to InvalidPathEventTraceFile below.
    val expandedTracePath = MacroManager.getInstance().expandSilentMacros(tracePathOption, false, expandMacrosContext)
    val rawTracePath = expandedTracePath?.let {
      // With an environment, the path is built by its host machine, so it follows that machine's
      // path syntax.
      if (profileInfo.environment == null) Path.of(it) else profileInfo.environment!!.hostMachine.getPath(it)
    }
    val tracePath = rawTracePath ?: return InvalidPathEventTraceFile
    return object : SuccessfulEventTraceFileContainer(profileInfo.generationDir, tracePath) {
      // Relative trace paths are resolved against the generation directory on the environment's host machine
      override fun getHostMachinePath(): Path {
        // Asserts that this runs off the UI thread.
        ApplicationManager.getApplication().assertIsNonDispatchThread()
        // Reads the environment that the also block below stores in userObject.
        val environment = userObject as CPPEnvironment?
        return when {
          tracePath.isAbsolute -> tracePath
          // For example, generatorDir /p/build with trace.json resolves to /p/build/trace.json.
          environment == null -> generatorDir.toPath().resolve(tracePath).toAbsolutePath()
          else -> environment.hostMachine.getPath(generatorDir.toString()).resolve(tracePath)
        }
      }
    }.also { it.userObject = profileInfo.environment }
  }

  override fun getParser(): (Int) -> JSONTraceEventParser = parser

  /**
   * Null results are filtered out, but marker containers stay so reloadTimelineModel can report
   * them. If two profiles share a name, associate keeps the last one.
   */
  private fun reloadProfiles(): Map<String, EventTraceFileContainer> {
    val workspace = CMakeWorkspace.getInstance(project)
    val profileInfos = workspace.profileInfos
    val enabledProfileInfos = profileInfos.filter { it.profile.enabled }
    val generationDirs = workspace.getEffectiveProfileGenerationDirs(enabledProfileInfos.map { Pair(it.profile.name, it.profile.generationDir) })
    return enabledProfileInfos.zip(generationDirs)
      .map { (profileInfo, _) -> profileInfo.profile.name to checkIfProfilingEnable(profileInfo) }
      .filter { (_, traceFile) -> traceFile != null }
      .associate { (profileName, traceFile) -> profileName to traceFile!! }
  }

  fun getProfiles(): Map<String, EventTraceFileContainer> = profiles

  /**
   * Refreshes profiles as a side effect but does not rebuild any tabs.
   */
  fun isEmpty(): Boolean {
    profiles = reloadProfiles()
    return profiles.isEmpty()
  }

  private fun runButtonReloadClick() = reloadTimelineModel(profiles)

  /**
   * The task can be cancelled, its title gets addingName appended when one is given, and reloader
   * is skipped if the project is already disposed.
   */
  private fun reloadBackgroundTask(@NlsSafe addingName: String? = null, reloader: (ProgressIndicator) -> Unit) {
    val title = CLionProfilingBundle.message("profiler.eventtracer.getting.profiling.info") + (if (addingName == null) "" else " $addingName")
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, title, true) {
      override fun run(indicator: ProgressIndicator) {
        if (!project.isDisposed) reloader.invoke(indicator)
      }
    })
  }

  private fun reloadTimelineModel(profiles: Map<String, EventTraceFileContainer>) {
    reloadBackgroundTask { indicator ->
      indicator.isIndeterminate = false
      // The parser is sized by every entry, including marker containers that produce no tab.
      val parser = this@CMakeTraceToolWindowUi.parser.invoke(profiles.size).apply {
        progressIndicator = indicator
      }
      profiles.forEach { (profileName, traceFile) ->
        when {
          // Cancellation is checked before each profile, and the return ends the whole task, so
          // the remaining profiles are skipped.
          indicator.isCanceled -> return@reloadBackgroundTask
          traceFile is SuccessfulEventTraceFileContainer -> {
            val environment = traceFile.userObject as CPPEnvironment?
            val absoluteHostMachinePath = traceFile.hostMachinePath
            // Maps the host machine path to a local path when an environment exists; otherwise the
            // host path is used as it is.
            val absoluteLocalMachinePath = if (environment != null) environment.hostMachine.resolvePath(absoluteHostMachinePath).toPath() else absoluteHostMachinePath
            val pathFilter = CidrPathConsoleFilter(project, environment, traceFile.generatorDir.toPath())
            // Tags the tab so the next update can find and remove it.
            addTab(profileName, absoluteLocalMachinePath, parser, pathFilter) { content -> content.putUserData(key, true) }
          }
          traceFile is InvalidPathEventTraceFile || traceFile is OutputProfileOptionNotFoundEventTraceFile -> {
            // Records the marker container on the parser's resultLogger instead of opening a tab
            // for it.
            parser.resultLogger.addContainerFailed(traceFile)
          }
        }
      }
    }
  }

  override fun getPanel(): TraceEventPanel<EventTraceTimelineModel> = panel

  companion object {
    // Marks tool window tabs created for CMake profiles
    internal val key = Key<Boolean>("com.intellij.profiler.clion.is.cmake.content")
  }
}
