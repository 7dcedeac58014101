/*
 * Watches CMake console output line by line for the "Manually-specified variables were not used"
 * warning and puts an inlay hint on the line where one of the three Python executable variables is
 * listed under it. The header line switches the filter into a listing state. The indented lines
 * that follow are compared with the variable names, and either a matching line or the first
 * non-indented line ends that state. It also sets a flag so that later headers are ignored.
 * Clicking the hint logs a usage event and sets the project's Python state to NO.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.InlayProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.console.CMakeConsoleViewImpl
import com.jetbrains.cidr.cpp.cmake.flavor.isInitializedPlainCMakeProject

class CMakePythonConsoleFilter(val project: Project, consoleView: CMakeConsoleViewImpl) : Filter {
  private val isVariablePresentInGenerationOptions: Boolean
  private val isPlainCMakeProject: Boolean
  /**
   * True from the warning header until its indented variable list ends.
   */
  private var notUsedVariablesDetectedState = false
  /**
   * Once set, header lines are no longer matched, so one filter instance can produce at most one
   * hint.
   */
  private var alreadyWarned = false

  companion object {
    private const val CMAKE_VARIABLES_NOT_USED_WARNING = "Manually-specified variables were not used by the project:"
    private val pythonVariables = listOf("Python_EXECUTABLE", "Python2_EXECUTABLE", "Python3_EXECUTABLE")

  }

  init {
    // With no profile info this stays false; if findFlagIndex finds a "-D" flag for any of the
    // three names in the profile's generation options, the whole filter turns off.
    isVariablePresentInGenerationOptions = consoleView.profileInfo?.let {
      val generationOptions = CMakeSettings.getOptionsList(it.profile.generationOptions)
      pythonVariables.any { v -> CMakeSettings.findFlagIndex(generationOptions, "-D$v") != -1 }
    } ?: false
    isPlainCMakeProject = project.isInitializedPlainCMakeProject()
  }

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    if (isVariablePresentInGenerationOptions || !isPlainCMakeProject) {
      return null
    }

    if (notUsedVariablesDetectedState) {
      // Blank lines leave the listing state unchanged.
      if (line.isBlank()) return null // Do nothing

      // Indented lines are list entries; an indented line naming some other variable keeps the
      // state, so later entries are still checked.
      if (line[0].isWhitespace()) {
        val testingVariable = line.trim()
        if (pythonVariables.any { testingVariable.equals(it, ignoreCase = true) }) {
          // Warning that we need to ignore is found
          notUsedVariablesDetectedState = false
          alreadyWarned = true
          // The list is closed either way, but the hint is returned only when the stored Python
          // state is YES.
          if (CMakePythonSettingsService.getInstance(project).pythonState != ThreeState.YES) return null
          CMakePythonUsagesCollector.cmakeConsoleFixIsShown.log(project)
          // Highlights the line from offset 0 to entireLength - 1.
          return CMakePythonConsoleFilterResultItem(project, 0, entireLength - 1)
        }
      }
      else {
        // Warning that we need to ignore is not found
        notUsedVariablesDetectedState = false
        // A non-indented line means the list ended without a Python variable.
        alreadyWarned = true
      }
    }
    else {
      // In case if the warning is already detected or it is not a warning
      if (!alreadyWarned) if (line.trim().equals(CMAKE_VARIABLES_NOT_USED_WARNING, ignoreCase = true)) {
        // The header line of the warning is found
        notUsedVariablesDetectedState = true
      }
    }
    return null
  }

  class CMakePythonConsoleFilterResultItem(private val project: Project, highlightStartOffset: Int, highlightEndOffset: Int) :
    Filter.Result(highlightStartOffset, highlightEndOffset, null), InlayProvider {
    override fun createInlayRenderer(editor: Editor): EditorCustomElementRenderer {
      val factory = PresentationFactory(editor)
      val presentation = factory.referenceOnHover(factory.roundWithBackground(factory.smallText(CMakePythonBundle.message("cmake.console.hint")))) { _, _ ->
        CMakePythonUsagesCollector.cmakeConsoleFixClick.log(project)
        // Setting NO makes CMakePythonHomeProvider.modifyParameters skip adding the interpreter
        // flags on later generations.
        CMakePythonSettingsService.getInstance(project).pythonState = ThreeState.NO
      }
      return PresentationRenderer(presentation)
    }
  }
}
