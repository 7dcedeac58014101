/*
 * Checks how the indentation tab of the code style page collects options from settings fields
 * annotated with RadSettingEntry and RadEnumSettingEntry. Sample declares one enum field and two
 * flags, and one of the flags is annotated for two pages. processCustomOptions for the
 * IndentationAndAlignment page keeps only KIND and FLAG. A flag carries no option values, while
 * the enum entry carries the presentations and values of the Kind object named in its type.
 */
package com.jetbrains.cidr.radler.settings

import com.intellij.application.options.CodeStyleAbstractConfigurable
import com.intellij.psi.codeStyle.CodeStyleSettings
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RadCodeStyleSettingsProviderTest {
  @Suppress("unused")
  class Sample(container: CodeStyleSettings) : RadCodeStyleSettings(container) {
    object Kind {
      /**
       * values and presentations pair by position: 0 is shown as none and 2 as all.
       */
      @JvmField val values = intArrayOf(0, 2)
      @JvmField val presentations = arrayOf("none", "all")
    }

    @field:RadEnumSettingEntry(page = "IndentationAndAlignment", name = "Kind", group = "g", type = "Kind")
    @JvmField var KIND = 0

    /**
     * FLAG has one entry per page, so it counts for the indentation tab even though it also has a
     * Braces entry.
     */
    @field:RadSettingEntry(page = "IndentationAndAlignment", name = "Flag", group = "g")
    @field:RadSettingEntry(page = "Braces", name = "Flag", group = "g")
    @JvmField var FLAG = false

    @field:RadSettingEntry(page = "Braces", name = "Other", group = "g")
    @JvmField var OTHER = false
  }

  @Test
  fun `the indentation tab shows the options annotated for its page, a choice with its presentations and values`() {
    val page = RadCodeStyleSettingsProvider().createSettingsPage(CodeStyleSettings(), CodeStyleSettings()) as CodeStyleAbstractConfigurable
    val tab = (page.panel as RadCodeStyleMainPanel).tabs.filterIsInstance<IndentationAndAlignmentSettingsPanel>().single()

    @Suppress("UNCHECKED_CAST")
    tab.processCustomOptions(Sample::class.java as Class<RadCodeStyleSettings>, "IndentationAndAlignment")
    val options = tab.options.associateBy { it.fieldName }

    assertEquals(setOf("KIND", "FLAG"), options.keys)
    assertTrue(options.getValue("FLAG").options.isEmpty())
    val choice = options.getValue("KIND").options
    assertArrayEquals(arrayOf("none", "all"), choice[0] as Array<*>)
    assertArrayEquals(intArrayOf(0, 2), choice[1] as IntArray)
  }
}
