/*
 * Adds the generator combo box at full width and stores the created component in the
 * configurable's generatorComboBox field.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row

internal class GeneratorRow(private val configurable: CMakeProfileConfigurable) : (Row) -> Unit {
  override fun invoke(row: Row) {
    configurable.generatorComboBox = with(configurable) { row.generatorComboBox() }.align(AlignX.FILL).component
  }
}
