/*
 * Finds CMake profiles configured to write Google trace files, and shows each such file as a
 * timeline tab in the "Profiler" tool window. reloadProfiles turns the enabled profiles into a map
 * from profile name to trace-file container, kept in profiles and refreshed by update() and
 * isEmpty(). reloadTimelineModel then parses every successful container in one cancellable
 * background task and logs the failed ones. Tabs added here carry a private user-data flag so a
 * later update() can find and remove them. A profile's CPPEnvironment travels in the container's
 * userObject and is used to map paths between the target and the host machine.
 */
package com.intellij.profiler.clion.googletrace.toolwindow

import com.intellij.ide.macro.MacroManager
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.runBackgroundableTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Pair
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.profiler.clion.profilerMessage
import com.intellij.profiler.clion.googletrace.fus.GoogleTraceUsageCollector
import com.intellij.profiler.eventtrace.parser.events.GoogleTraceEventParser
import com.intellij.profiler.eventtrace.parser.events.JSONTraceEventParser
import com.intellij.profiler.eventtrace.parser.panels.EventTraceTimelineModel
import com.intellij.profiler.eventtrace.parser.panels.TraceEventPanel
import com.intellij.profiler.eventtrace.parser.panels.TraceEventTimeLinePanel
import com.intellij.profiler.eventtrace.toolwindow.EventTraceToolWindowUi
import com.intellij.ui.content.Content
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.CidrPathConsoleFilter
import java.nio.file.Path

class CMakeTraceToolWindowUi(project: Project) : EventTraceToolWindowUi<EventTraceTimelineModel>(project) {

  /** logging event trace parsing **/
  override val parsingFileDurationLogger: EventId1<Long> = GoogleTraceUsageCollector.parsingFileDuration

  override val parsingFailed: EventId = GoogleTraceUsageCollector.parsingFailed

  /**
   * Takes the number of files to parse; every parser it builds has compact and reverseList set.
   */
  override val parser: (count: Int) -> JSONTraceEventParser =
    { count -> GoogleTraceEventParser(count).apply { compact = true; reverseList = true } }

  override val panel: TraceEventPanel<EventTraceTimelineModel> = TraceEventTimeLinePanel()

  private companion object {
    // update() removes only content whose flag under this key is true.
    val key = Key<Boolean>("com.intellij.profiler.clion.is.cmake.content")
  }

  /**
   * Pinned tabs and tabs without the flag are kept. Removal is skipped if the tool window is
   * missing, but profiles are still reloaded and reparsed.
   */
  fun update() {
    val contentsToRemove = mutableListOf<Content>()
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Profiler")

    if (toolWindow != null) {
      val contentManager = toolWindow.contentManager

      for (content in contentManager.contents) {
        if (content.getUserData(key) == true && !content.isPinned) {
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
   * Returns null for a disabled profile or one without the google-trace format flag. It returns
   * the option-not-found marker when no output flag is given, and the invalid-path marker when
   * macro expansion gives null. Otherwise it returns a container whose path is resolved lazily.
   */
  private fun checkIfProfilingEnable(profileInfo: CMakeProfileInfo): EventTraceToolWindowUi.EventTraceFileContainer? {
    val profile = profileInfo.profile
    if (profile.enabled) {
      // With null options the flag list is empty, so the method returns null at the next check.
      val cmakePrintAllParameters = (profile.generationOptions ?: "")
      val allConfigureFlags = ParametersListUtil.parse(cmakePrintAllParameters)

      if ("--profiling-format=google-trace" !in allConfigureFlags) return null
      val traceParentFile = allConfigureFlags.firstOrNull { it.startsWith("--profiling-output=") } ?: return EventTraceToolWindowUi.OutputProfileOptionNotFoundEventTraceFile
      // For example, "--profiling-output=out/trace.json" gives "out/trace.json".
      val traceFileName = traceParentFile.substringAfter("--profiling-output=")

      val cPath = let {
        val dataContext = SimpleDataContext.getProjectContext(project)
        val macroContext = SimpleDataContext.builder().setParent(dataContext)
          .apply { add(CPPEnvironment.KEY, profileInfo.environment) }
          .build()
        // Macros are expanded with the project context plus the profile's environment under
        // CPPEnvironment.KEY.
        MacroManager.getInstance().expandSilentMacros(traceFileName, false, macroContext)
      }.let { path ->
        if (path == null) return@let null
        // Without an environment the path is local; otherwise it is built in the environment's
        // host machine file system.
        if (profileInfo.environment == null) Path.of(path)
        else
        // TODO remove !!
          profileInfo.environment!!.hostMachine.getPath(path)
      }

      return if (cPath == null) {
        EventTraceToolWindowUi.InvalidPathEventTraceFile
      } else {
        val path = profileInfo.generationDir
        val containerFile = object : EventTraceToolWindowUi.SuccessfulEventTraceFileContainer(path, cPath) {
          // Must run off the dispatch thread. A relative path is resolved against generatorDir,
          // for example "trace.json" with "/p/build" gives "/p/build/trace.json".
          override val hostMachinePath: Path
            get() {
              ApplicationManager.getApplication().assertIsNonDispatchThread()
              val environment = userObject as CPPEnvironment?
              return if (cPath.isAbsolute) cPath
              else if (environment == null) generatorDir.toPath().resolve(cPath).toAbsolutePath()
              else environment.hostMachine.getPath(generatorDir.toString()).resolve(cPath) // path from the target isn't absolute, resolve it with generatorDir to get absolute path
            }
        }

        // Read back by hostMachinePath and by reloadTimelineModel to map paths.
        containerFile.userObject = profileInfo.environment
        return containerFile
      }
    }
    else {
      return null
    }
  }

  /**
   * Profiles without the google-trace flag are dropped. If two profiles share a name, associate
   * keeps the later one.
   */
  private fun reloadProfiles(): Map<String, EventTraceToolWindowUi.EventTraceFileContainer> {
    val workspace = CMakeWorkspace.getInstance(project)
    val profileInfos = workspace.profileInfos.filter { it.profile.enabled }

    val paths = workspace.getEffectiveProfileGenerationDirs(profileInfos.map { Pair(it.profile.name, it.profile.generationDir) })

    val eventTraceFilesWithName = profileInfos.zip(paths).map {
      val (profileInfo, _) = it
      profileInfo.profile.name to checkIfProfilingEnable(profileInfo)
    }.filter { (_, eventTraceFile) -> eventTraceFile != null }
    return eventTraceFilesWithName.associate { it.first to it.second!! }
  }

  /**
   * Filled at construction, so creating this UI reads the CMake workspace.
   */
  private var profiles: Map<String, EventTraceToolWindowUi.EventTraceFileContainer> = reloadProfiles()

  fun getProfiles(): Map<String, EventTraceToolWindowUi.EventTraceFileContainer> {
    return profiles
  }

  /**
   * Refreshes profiles as a side effect, so getProfiles() afterwards returns the new map.
   */
  fun isEmpty(): Boolean {
    profiles = reloadProfiles()
    return profiles.isEmpty()
  }

  private fun runButtonReloadClick() {
    reloadTimelineModel(profiles)
  }

  /**
   * loading and reloading timeline model
   */
  private fun reloadBackgroundTask(@NlsSafe addingName: String?, reloader: (ProgressIndicator) -> Unit) {
    // With addingName "x", the title is the message text followed by " x"; null adds nothing.
    val title = profilerMessage("profiler.eventtracer.getting.profiling.info") + if (addingName == null) "" else " $addingName"
    val canBeCancelled = true

    runBackgroundableTask(title, project, canBeCancelled) { reloader(it) }
  }

  private fun reloadTimelineModel(eventTraceFiles: Map<String, EventTraceToolWindowUi.EventTraceFileContainer>) {
    // All files share one parser sized by the number of entries, and it reports to the task's
    // progress indicator.
    reloadBackgroundTask(null) { progressIndicator ->
      progressIndicator.isIndeterminate = false
      val jsonParser = parser(eventTraceFiles.count())

      jsonParser.progressIndicator = progressIndicator
      // This cast holds because the parser factory above always builds a GoogleTraceEventParser.
      val googleParser = jsonParser as GoogleTraceEventParser

      for ((tab, traceFile) in eventTraceFiles) {
        // Cancelling stops before the next file; tabs already added stay.
        if (progressIndicator.isCanceled) {
          return@reloadBackgroundTask
        }

        if (traceFile is EventTraceToolWindowUi.SuccessfulEventTraceFileContainer) {
          val cPath = traceFile.userObject as CPPEnvironment?
          val targetMachinePath = traceFile.hostMachinePath
          // For an environment, the target path is mapped to a path readable on the local machine.
          val localMachinePath = if (cPath == null) targetMachinePath else cPath.hostMachine.resolvePath(targetMachinePath).toPath()

          val filter = CidrPathConsoleFilter(project, cPath, traceFile.generatorDir.toPath())
          // mark the tab so that update() can remove it later
          addTab(tab, localMachinePath, googleParser, filter) { content: Content -> content.putUserData(key, true) }
        }
        else if (traceFile is EventTraceToolWindowUi.InvalidPathEventTraceFile || traceFile is EventTraceToolWindowUi.OutputProfileOptionNotFoundEventTraceFile) {
          // Failure markers are recorded in the parser's result logger instead of producing a tab.
          googleParser.resultLogger.addContainerFailed(traceFile)
        }
      }
    }
  }
}
