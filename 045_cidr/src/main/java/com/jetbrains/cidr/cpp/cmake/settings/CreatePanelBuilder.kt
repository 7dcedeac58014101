/*
 * Builds the CMake profile settings form by adding rows to a UI DSL panel in a fixed order: an
 * unlabeled first row, then name, build type, toolchain, generator, CMake options, generation
 * directory, build options and environment. Each of the first seven rows gets its content from a
 * createPanelRow helper that is passed this builder. The last two rows ask the shared configurable
 * to create their field inside the row, then attach a hint comment to it.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.ToolchainsBundle

internal class CreatePanelBuilder(private val configurable: CMakeProfileConfigurable) : (Panel) -> Unit  {
  override fun invoke(p1: Panel) {
    val panel = p1

    panel.row(null, createPanelRow1(this))
    panel.row(CLionCMakeBundle.message("cmake.settings.name.label") + ":", createPanelRow2(this))
    // PARENT_GRID lines up the cells of the build type and toolchain rows with the columns of the
    // parent grid.
    panel.row(CLionCMakeBundle.message("cmake.settings.build.type.label") + ":", createPanelRow3(this)).layout(RowLayout.PARENT_GRID)
    panel.row(ToolchainsBundle.message("cpp.toolchain") + ":", createPanelRow4(this)).layout(RowLayout.PARENT_GRID)
    panel.row(CLionCMakeBundle.message("cmake.settings.generator.label") + ":", createPanelRow5(this))
    panel.row(CLionCMakeBundle.message("cmake.settings.cmake.options.label") + ":", createPanelRow6(this))
    panel.row(CLionCMakeBundle.message("cmake.settings.generation.directory.label") + ":", createPanelRow7(this))
    panel.row(CLionCMakeBundle.message("cmake.settings.build.option.label") + ":") {
      // Here `this` is the row, so the field is created in it; FILL stretches the field across the
      // row.
      configurable.buildOptionsField(this)
        .comment(CLionCMakeBundle.message("cmake.settings.build.option.comment"))
        .horizontalAlign(HorizontalAlign.FILL)
    }
    panel.row(CLionCMakeBundle.message("cmake.settings.additional.environment.label") + ":") {
      configurable.environmentTextField(this)
        .comment(CLionCMakeBundle.message("cmake.settings.additional.environment.comment"))
        .horizontalAlign(HorizontalAlign.FILL)
    }
  }
}
