/*
 * Creates the full-width generator combo box and stores its Swing component on the configurable,
 * replacing any earlier reference on each call.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.HorizontalAlign

/**
 *
 * Class creates row with generator combobox
 *
 */
class GeneratorRow(private val owner: CreatePanelLambda) : (Row) -> Unit {
  override fun invoke(row: Row) {
    owner.configurable.generatorComboBox =
      owner.configurable.generatorComboBox(row)
        .horizontalAlign(HorizontalAlign.FILL).component
  }
}
