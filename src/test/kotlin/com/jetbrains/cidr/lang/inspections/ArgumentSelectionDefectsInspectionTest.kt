/*
 * Checks that the short-parameter-names checkbox of ArgumentSelectionDefectsInspection writes
 * through to the inspection and to its clang-tidy options, and checks the suppress name it
 * reports.
 */
package com.jetbrains.cidr.lang.inspections

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import javax.swing.JCheckBox

class ArgumentSelectionDefectsInspectionTest {
  @Test
  fun checkboxKeepsOneCheckOptionWithTheLatestValue() {
    val inspection = ArgumentSelectionDefectsInspection()
    val checkBox = inspection.createShortParametersNamesCheckbox() as JCheckBox
    checkBox.isSelected = false
    assertFalse(inspection.isAllowShortParametersNames)
    checkBox.isSelected = true
    // After three toggles the option list holds a single entry with the last value, "0" for
    // unchecked, not one entry per change.
    checkBox.isSelected = false

    assertEquals(listOf(ClangTidyCheckOption(ArgumentSelectionDefectsInspection.SHORT_PARAMETERS_NAMES_OPTION, "0")),
                 inspection.clangTidyCheckOptions)
    // The suppress name is the inspection's check name, whatever check is passed in.
    assertEquals(ArgumentSelectionDefectsInspection.CHECK_NAME, inspection.getSuppressName("any-check"))
  }
}
