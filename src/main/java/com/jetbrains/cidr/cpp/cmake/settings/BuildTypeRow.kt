/*
 * Puts the configurable's build type combo box in a row, letting its column take spare width and
 * fill it, followed by an explanatory comment.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.cpp.CLionCMakeBundle

internal class BuildTypeRow(private val configurable: CMakeProfileConfigurable) : (Row) -> Unit {
  override fun invoke(row: Row) {
    with(configurable) { row.buildTypeComboBox() }.resizableColumn().align(AlignX.FILL)
    row.comment(CLionCMakeBundle.message("cmake.settings.build.type.comment"))
  }
}
