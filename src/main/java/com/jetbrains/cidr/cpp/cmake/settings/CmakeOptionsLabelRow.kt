/*
 * Builds the row above the CMake options field: a label stored into the shared Ref so
 * CmakeOptionsFieldRow can attach it to its field, and a right-aligned comment with a clickable
 * link.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ide.BrowserUtil
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import kotlin.jvm.internal.Ref
import javax.swing.JLabel

internal class CmakeOptionsLabelRow(
    private val cmakeOptionsLabel: Ref.ObjectRef<JLabel?>,
    private val configurable: CMakeProfileConfigurable
) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // NO_BOTTOM_GAP drops the space below the label so it sits directly against the field row that
    // follows.
    cmakeOptionsLabel.element = row.label(CLionCMakeBundle.message("cmake.settings.cmake.options.label") + ":")
                            .applyToComponent {
                              putClientProperty(DslComponentProperty.NO_BOTTOM_GAP, true)
                            }.component
    // The same cmakeAllOptionsLink value goes into the message text and the click action, so the
    // text and the page opened in the browser stay in step.
    row.comment(CLionCMakeBundle.message("cmake.settings.cmake.options.comment", configurable.cmakeAllOptionsLink),
                action = {
                  BrowserUtil.browse(configurable.cmakeAllOptionsLink)
                })
      .align(AlignX.RIGHT).applyToComponent { putClientProperty(DslComponentProperty.NO_BOTTOM_GAP, true) }
  }
}
