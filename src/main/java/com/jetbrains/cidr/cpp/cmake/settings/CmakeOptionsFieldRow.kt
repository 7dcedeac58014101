/*
 * Adds the configurable's CMake options field to a row at full width and ties the shared options
 * label to it through setLabelFor.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import kotlin.jvm.internal.Ref
import javax.swing.JLabel

internal class CmakeOptionsFieldRow(private val configurable: CMakeProfileConfigurable,
                                    private val cmakeOptionsLabel: Ref.ObjectRef<JLabel?>) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // The Ref must already hold a label, as CmakeOptionsLabelRow sets it; if it is still null an
    // UninitializedPropertyAccessException is thrown.
    val cell = with(configurable) { row.cmakeOptionsField() }.align(AlignX.FILL)
    (cmakeOptionsLabel.element
     ?: throw UninitializedPropertyAccessException("lateinit property cmakeOptionsLabel has not been initialized"))
      .setLabelFor(cell.component)
  }
}
