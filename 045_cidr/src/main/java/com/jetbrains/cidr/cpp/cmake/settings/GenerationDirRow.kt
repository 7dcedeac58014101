/*
 * Adds the full-width generation directory field and registers it as a child disposable of the
 * configurable, so it is disposed along with the configurable.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.jetbrains.cidr.cpp.CLionCMakeBundle

/**
 *
 * Class creates row with generation dir.
 *
 */
class GenerationDirRow(private val owner: CreatePanelLambda) : (Row) -> Unit {
  override fun invoke(row: Row) {
    val cell = owner.configurable.generationDirTextField(row).horizontalAlign(HorizontalAlign.FILL)
      .applyToComponent { Disposer.register(owner.configurable, this) }
    // Only the default project gets the extra hint under the field.
    if (owner.configurable.project.isDefault) {
      cell.comment(CLionCMakeBundle.message("cmake.settings.generation.directory.default.project.hint"))
    }
  }
}
