/*
 * Adds the generation directory text field to a row at full width and configures the component
 * with GenerationDirComponentConfig.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.cpp.CLionCMakeBundle

internal class GenerationDirRow(private val configurable: CMakeProfileConfigurable) : (Row) -> Unit {
  override fun invoke(row: Row) {
    val generationDirCell = with(configurable) { row.generationDirTextField() }
      .align(AlignX.FILL)
      .applyToComponent(GenerationDirComponentConfig(configurable))
    // Only the default project gets a hint comment under the field; other projects show the field
    // alone.
    if (configurable.project.isDefault) {
      generationDirCell.comment(CLionCMakeBundle.message("cmake.settings.generation.directory.default.project.hint"))
    }
  }
}
