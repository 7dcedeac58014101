/*
 * Watches CMake console output for the "Manually-specified variables were not used" warning and
 * then inspects the indented variable names listed after it. When one of the Python executable
 * variables is listed and the Python setting is YES, it returns a result that highlights the line
 * and attaches a clickable inlay hint. Clicking the hint sets the setting to NO and schedules a
 * clear-and-reload of the CMake workspace. Two flags carry state between calls, so lines must
 * arrive in console order. After the first warning block ends, the filter never reacts again.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.InlayProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CMakePythonConsoleFilter(
  val project: Project, private val coroutineScope: CoroutineScope
) : Filter {

  /**
   * True only while lines belonging to the warning's indented variable list are being read.
   */
  private var notUsedVariablesDetectedState = false
  /**
   * Once set, later warning lines are ignored, so each filter instance offers at most one hint.
   */
  private var alreadyWarned = false

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    if (notUsedVariablesDetectedState) {
      if (line.isBlank()) return null
      // Indented lines are entries of the list, and the first non-indented, non-blank line closes
      // the block.
      if (Character.isWhitespace(line[0])) {
        val variable = line.trim()
        if (variable.equals("Python_EXECUTABLE", true) ||
            variable.equals("Python2_EXECUTABLE", true) ||
            variable.equals("Python3_EXECUTABLE", true)) {
          notUsedVariablesDetectedState = false
          alreadyWarned = true
          // The block is already marked as handled here, so a state other than YES suppresses the
          // hint for good.
          if (CMakePythonSettingsService.getInstance(project).pythonState != ThreeState.YES) return null
          CMakePythonUsagesCollector.cmakeConsoleFixIsShown.log(project)
          return CMakePythonConsoleFilterResultItem(project, coroutineScope, 0, entireLength - 1)
        }
      }
      else {
        notUsedVariablesDetectedState = false
        alreadyWarned = true
      }
    }
    else if (!alreadyWarned && line.trim().equals(CMAKE_VARIABLES_NOT_USED_WARNING, true)) {
      notUsedVariablesDetectedState = true
    }
    return null
  }

  companion object {
    private const val CMAKE_VARIABLES_NOT_USED_WARNING = "Manually-specified variables were not used by the project:"
  }

  class CMakePythonConsoleFilterResultItem(
    val project: Project,
    private val coroutineScope: CoroutineScope,
    highlightStartOffset: Int,
    highlightEndOffset: Int
  ) : Filter.Result(highlightStartOffset, highlightEndOffset, null), InlayProvider {

    override fun createInlayRenderer(editor: Editor): EditorCustomElementRenderer {
      val factory = PresentationFactory(editor)
      val presentation: InlayPresentation = factory.referenceOnHover(
        factory.roundWithBackground(
          factory.smallText(CMakePythonBundle.message("cmake.console.hint"))
        )
      ) { _, _ ->
        CMakePythonUsagesCollector.cmakeConsoleFixClick.log(project)
        // NO also makes CMakePythonHomeProvider stop adding Python variables on the next
        // generation.
        CMakePythonSettingsService.getInstance(project).pythonState = ThreeState.NO
        // The reload runs on the Default dispatcher inside the injected scope rather than inside
        // the click handler.
        coroutineScope.launch(Dispatchers.Default) {
          CMakeWorkspace.getInstance(project).scheduleClearGeneratedFilesAndReload()
        }
      }
      return PresentationRenderer(presentation)
    }
  }
}
