/*
 * Fills a UI DSL row with the configurable's CMake options table, stretched to the full row width.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row

internal class CmakeOptionsTableRow(private val configurable: CMakeProfileConfigurable) : (Row) -> Unit {
  override fun invoke(row: Row) {
    configurable.cmakeOptionsTable(row).align(AlignX.FILL)
  }
}
