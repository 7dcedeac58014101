/*
 * Wraps the Core Data renderers row so it sits one indent level below the Cocoa row, and forwards
 * both shared checkbox references unchanged.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import kotlin.jvm.internal.Ref

internal class CoreDataRenderersIndent(
  private val configurable: CidrDebuggerSettingsConfigurable,
  private val renderers: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val cocoaRenderers: Ref.ObjectRef<Cell<JBCheckBox>>
): (Panel) -> Unit {

  override fun invoke(panel: Panel) {
    panel.row(init = CoreDataRenderersRow(configurable, renderers, cocoaRenderers))
  }

}
