/*
 * Lays out the Cocoa renderers checkbox row, followed by an indented Core Data block, and passes
 * the shared checkbox references down to both.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import kotlin.jvm.internal.Ref

internal class CocoaRenderersIndent(
  private val cocoaRenderers: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val configurable: CidrDebuggerSettingsConfigurable,
  private val renderers: Ref.ObjectRef<Cell<JBCheckBox>>
): (Panel) -> Unit {

  override fun invoke(panel: Panel) {
    panel.row(init = CocoaRenderersRow(cocoaRenderers, configurable, renderers))
    // This runs after the row above has filled cocoaRenderers. The Core Data row reads that
    // reference and throws if it is still unset.
    panel.indent(CoreDataRenderersIndent(configurable, renderers, cocoaRenderers))
  }

}
