/*
 * Adds the configurable's environment text field to a row at full width, with an explanatory
 * comment shown under it.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.cpp.CLionCMakeBundle

internal class EnvironmentFieldRow(private val configurable: CMakeProfileConfigurable) : (Row) -> Unit {
  override fun invoke(row: Row) {
    with(configurable) { row.environmentTextField() }
      .comment(CLionCMakeBundle.message("cmake.settings.additional.environment.comment"))
      .align(AlignX.FILL)
  }
}
