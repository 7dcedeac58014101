/*
 * Exercises the perf settings page against a `SimpleProfilerSettingsState`, with fields found by
 * type in the built component tree. Edits mark the page modified, `apply` writes trimmed values
 * into the state, and `reset` copies the state back into the fields. The second test checks that
 * on Linux the application's profiler page is the perf one.
 */
package com.intellij.profiler.clion

import com.intellij.idea.startApplication
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.dtrace.SimpleProfilerSettingsState
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.fields.IntegerField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container

class PerfProfilerConfigurableTest {
  private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

  private inline fun <reified T> find(c: Component): List<T> = all(c).filterIsInstance<T>()

  @Test
  fun pageTrimsPathsAndKeepsLastAppliedFrequency() {
    // No executable path, frequency 1000, and an output directory padded with spaces.
    val settings = SimpleProfilerSettingsState(null, 1000, " /tmp/perf ", true)
    val page = PerfProfilerConfigurable(settings)
    val component = page.createComponent()
    // The first browse field is the executable path and the second is the output directory.
    val (path, output) = find<TextFieldWithBrowseButton>(component)
    val frequency = find<IntegerField>(component).single()
    // a null path and an empty field, and padded text and its trimmed form, compare equal
    assertFalse(page.isModified)

    path.text = "  /usr/bin/perf "
    frequency.text = "4000"
    // The second checkbox is the one that ends up in processInlineFunctions after apply.
    find<JBCheckBox>(component)[1].isSelected = true
    assertTrue(page.isModified)
    page.apply()
    assertEquals("/usr/bin/perf", settings.executablePath)
    assertEquals("/tmp/perf", settings.outputDirectory)
    assertEquals(4000, settings.samplingFrequency)
    assertTrue(settings.processInlineFunctions)

    // text that is no number falls back to the frequency applied last
    frequency.text = "fast"
    assertEquals(4000, frequency.value)
    // The field reads back 4000, equal to the stored value, so nothing counts as modified.
    assertFalse(page.isModified)
    output.text = ""
    page.reset()
    // reset restores the stored, already trimmed directory into the cleared field.
    assertEquals("/tmp/perf", output.text)
  }

  @Test
  fun linuxProfilerPageIsPerfOnTheApplicationSettings() {
    if (!SystemInfo.isLinux) return
    startApplication(emptyList())
    assertEquals(PerfProfilerConfigurable.ID, profilerConfigurable.id)
  }
}
