/*
 * Edits the application coverage settings through the options page. A state is loaded and the
 * page's text fields are found in its component tree. The test then checks isModified, apply and
 * reset as edits move between the fields and the settings.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.idea.startApplication
import com.intellij.ui.components.JBTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container

class CLionCoverageOptionsTest {
  /**
   * Collects text fields depth first in component order; the destructuring below takes the first
   * as gcov and the second as llvm-cov.
   */
  private fun textFields(c: Component): List<JBTextField> =
    if (c is JBTextField) listOf(c) else (c as? Container)?.components?.flatMap { textFields(it) } ?: emptyList()

  @Test
  fun pageEditsTheApplicationCoverageSettings() {
    startApplication(emptyList())
    val settings = CLionCoverageSettings.instance
    settings.loadState(CLionCoverageSettings().apply { gcovExecutablePath = "/usr/bin/gcov-12" })
    assertEquals("/usr/bin/gcov-12", settings.gcovExecutablePath)

    val options = CLionCoverageOptions()
    val (gcov, llvmCov, _) = textFields(options.createComponent()!!)
    assertEquals("/usr/bin/gcov-12", gcov.text)
    assertFalse(options.isModified)

    llvmCov.text = "/opt/llvm/bin/llvm-cov"
    assertTrue(options.isModified)
    options.apply()
    assertEquals("/opt/llvm/bin/llvm-cov", settings.llvmCovExecutablePath)
    assertFalse(options.isModified)

    settings.gcovExecutablePath = ""
    options.reset()
    assertEquals("", gcov.text)
  }
}
