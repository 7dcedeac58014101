/*
 * Adds a copy of the current CMake profile that writes a google-trace profiling file, or shows a
 * warning balloon explaining why it cannot. The action is offered only for initialized plain CMake
 * projects. When run, it finds the profile through the CMake output console and rejects it if it
 * comes from a preset, already has the format flag, or already has a copy under the derived name.
 * Otherwise it works out the JSON output path, inserts both profiling flags into the generation
 * options, and stores a new profile list that ends with the enabled copy.
 */
package com.intellij.clion.profiling.googletrace.plugin

import com.jetbrains.cidr.cpp.CLionProfilingBundle
import com.intellij.clion.profiling.googletrace.fus.GoogleTraceUsageCollector
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.profiler.ProfilerToolWindowManager
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Companion.findFlagIndex
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Companion.getEffectiveProfileGenerationDirs
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Companion.getInstance
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Companion.getOptionsList
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Companion.insertFlag
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Profile
import com.jetbrains.cidr.cpp.cmake.flavor.isInitializedPlainCMakeProject
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorUtils.getCMakeFilesIDEFile
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeOutputConsole
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

class CMakeAddProfilingOptionsAction : DumbAwareAction() {

  private fun createNotification(text: String, project: Project) {
    ProfilerToolWindowManager.getInstance(project).showWarningBalloon(text)
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    // A missing project counts as not a plain CMake project, so the action is hidden and disabled.
    e.presentation.isEnabledAndVisible = e.project?.isInitializedPlainCMakeProject ?: false
  }

  /**
   * With BGT, update is called on a background thread, so the project check above runs off the UI
   * thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    GoogleTraceUsageCollector.addProfilerOptionsCMake.log(project)
    val consoleProfile = CMakeOutputConsole.findCurrentConsoleProfile(project, e)
    if (consoleProfile == null) {
      val text = CLionProfilingBundle.message("action.eventtracer.cant.found.profile")
      createNotification(text, project)
      return
    }
    val commonProfile = consoleProfile.profile

    if (commonProfile.fromPreset) {
      val text = CLionProfilingBundle.message("action.eventracer.cant.work.with.preset")
      createNotification(text, project)
      return
    }
    val settings = getInstance(project)

    val profiles = settings.profiles
    val currentOptionsList = getOptionsList(commonProfile.generationOptions)
    // Only the format flag is looked for, so a profile that has just the output flag still gets a
    // copy.
    val isAlreadyContainProfiling = findFlagIndex(currentOptionsList, PROFILING_FORMAT_CMAKE_FLAG) >= 0
    if (!isAlreadyContainProfiling) {
      // This temporary copy is used only for its derived name and its generation directory; a base
      // profile named Debug gives Debug-event-trace.
      val profile = Profile(commonProfile).withName(commonProfile.name + "-event-trace")
      if (profiles.none { profile1: Profile -> profile1.name == profile.name }) {
        // The directory is resolved for the renamed copy, which still carries the base profile's
        // generation directory setting; the next line asserts that the result is not null.
        val pathGenerationDir = getEffectiveProfileGenerationDirs(project, listOf(profile), CMakeWorkspace.getInstance(project))[0]
        // The trace path is stored relative to the generation directory, pointing at
        // event-trace.json inside the IDE's CMake files location.
        val pathToJson = pathGenerationDir!!.toPath()
          .relativize(getCMakeFilesIDEFile(pathGenerationDir, "event-trace.json").toPath())
          .toString()
        // The format flag goes in first, and the output flag is then inserted into that result, so
        // both end up in one options string.
        val cmakeOptionsWithFormatFlag = insertFlag(commonProfile.generationOptions, PROFILING_FORMAT_CMAKE_FLAG, PROFILING_FORMAT_CMAKE_VALUE)
        val cmakeOptionsWithFormatAndOutput = insertFlag(cmakeOptionsWithFormatFlag, PROFILING_OUTPUT_CMAKE_FLAG, pathToJson)
        val realProfile = Profile(commonProfile).withName(commonProfile.name + "-event-trace")
          .withGenerationOptions(cmakeOptionsWithFormatAndOutput)
          .withGenerationDir(null).withEnabled(true)
        // A new list holding the old profiles plus the copy is assigned as a whole, so the
        // settings setter receives the complete updated list.
        val list = ArrayList<Profile>()
        list.addAll(settings.profiles)
        list.add(realProfile)
        settings.profiles = list
      }
      else {
        val text = CLionProfilingBundle.message("action.eventracer.profile.already.have.copy", profile.name)
        createNotification(text, project)
      }
    }
    else {
      val text = CLionProfilingBundle.message("action.eventracer.profile.already.contain.profiler")
      createNotification(text, project)
    }
  }

  companion object {
    private const val PROFILING_FORMAT_CMAKE_FLAG = "--profiling-format"
    private const val PROFILING_FORMAT_CMAKE_VALUE = "google-trace"
    private const val PROFILING_OUTPUT_CMAKE_FLAG = "--profiling-output"
  }
}
