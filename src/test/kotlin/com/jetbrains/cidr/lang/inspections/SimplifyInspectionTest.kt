/*
 * Checks that the simplify inspection's options panel drives its clang-tidy check options: after
 * the first box is cleared and the fourth is checked, the options hold exactly those two checks,
 * written as "0" and "1".
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.ui.components.JBCheckBox
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Container

class SimplifyInspectionTest {
  @Test
  fun togglingAnOptionWritesItsClangTidyCheckOption() {
    val inspection = SimplifyInspection()
    val boxes = checkBoxes(inspection.createOptionsPanel())
    boxes[0].isSelected = false
    boxes[3].isSelected = true

    assertEquals(listOf("clion-simplify.SimplifyConstantConditions" to "0", "clion-simplify.SimplifyIfWithReturn" to "1"),
                 inspection.clangTidyCheckOptions.map { it.optionName to it.optionValue })
  }

  /**
   * Collects checkboxes depth first in component order, so the indices used above follow the
   * panel's layout order, nested containers included.
   */
  private fun checkBoxes(container: Container): List<JBCheckBox> =
    container.components.flatMap { if (it is JBCheckBox) listOf(it) else if (it is Container) checkBoxes(it) else emptyList() }
}
