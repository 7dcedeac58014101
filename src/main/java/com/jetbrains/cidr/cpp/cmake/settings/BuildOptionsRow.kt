/*
 * Fills a form row with the configurable's build options field, adds a comment to it and stretches
 * it to full width.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.cpp.CLionCMakeBundle

internal class BuildOptionsRow(private val configurable: CMakeProfileConfigurable) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // with(configurable) puts the configurable's Row extension buildOptionsField in scope.
    with(configurable) { row.buildOptionsField() }
      .comment(CLionCMakeBundle.message("cmake.settings.build.option.comment"))
      .align(AlignX.FILL)
  }
}
