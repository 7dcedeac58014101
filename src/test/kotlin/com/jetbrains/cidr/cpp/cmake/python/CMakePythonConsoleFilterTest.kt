/*
 * Feeds CMake output to CMakePythonConsoleFilter line by line. The filter must notice the
 * "Manually-specified variables were not used" header and then mark the first listed Python
 * executable variable, but only while pythonState is YES. The state is set before each filter is
 * created.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.util.ThreeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class CMakePythonConsoleFilterTest {
  /**
   * A project built directly, without starting the application.
   */
  private val project = ProjectImpl(Path.of("demo"), PluginDescriptorLoader.loaded())
  private val warning = "  Manually-specified variables were not used by the project:"

  private fun filterWith(state: ThreeState): CMakePythonConsoleFilter {
    CMakePythonSettingsService.getInstance(project).pythonState = state
    // The state is stored before construction, because each test expects the filter to act on the
    // state set here.
    return CMakePythonConsoleFilter(project, CoroutineScope(Dispatchers.Default))
  }

  /**
   * The whole line is passed, with its length as the end offset.
   */
  private fun CMakePythonConsoleFilter.feed(line: String) = applyFilter(line, line.length)

  @Test
  fun `a Python variable in the unused list gets the hint once when passing the interpreter is on`() {
    val filter = filterWith(ThreeState.YES)
    assertNull(filter.feed("$warning\n"))
    // An empty line inside the list does not end it, and a non-Python name gets no hint.
    assertNull(filter.feed("\n"))
    assertNull(filter.feed("    CMAKE_FOO\n"))

    // The lower-case name is still matched.
    val result = filter.feed("    python3_executable\n")

    assertNotNull(result)
    assertEquals(0, result!!.highlightStartOffset)
    // The highlight runs from 0 to the length less one, 23 - 1 = 22, so the trailing newline is
    // left out.
    assertEquals("    python3_executable\n".length - 1, result.highlightEndOffset)
    assertNull(filter.feed("$warning\n"))
    // A second header and a matching name give nothing, so the hint appears only once per filter.
    assertNull(filter.feed("    Python_EXECUTABLE\n"))
  }

  @Test
  fun `the list ends at the first unindented line, and without passing on no hint is shown`() {
    val ended = filterWith(ThreeState.YES)
    ended.feed("$warning\n")
    // An unindented line ends the list, so the indented Python name after it is not marked.
    assertNull(ended.feed("-- Build files have been written\n"))
    assertNull(ended.feed("    Python_EXECUTABLE\n"))

    val unsure = filterWith(ThreeState.UNSURE)
    unsure.feed("$warning\n")
    // With UNSURE the same list gets no hint.
    assertNull(unsure.feed("    Python_EXECUTABLE\n"))
  }
}
