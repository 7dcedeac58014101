package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.options.DslConfigurableBase
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import kotlin.jvm.internal.Ref

/**
 * The data views page of the debugger settings: value renderers, Natvis and number formatting.
 */
class CidrDebuggerSettingsConfigurable(val settings: CidrDebuggerSettings) : DslConfigurableBase(), SearchableConfigurable {

  override fun createPanel(): DialogPanel = panel {
    // Checkbox cells are shared so that dependent rows can be enabled by them
    val renderers = Ref.ObjectRef<Cell<JBCheckBox>>()
    rowsRange(ValueRenderersGroup(renderers, this@CidrDebuggerSettingsConfigurable))
    val natvisRenderers = Ref.ObjectRef<Cell<JBCheckBox>>()
    row(init = NatvisRenderersRow(natvisRenderers, this@CidrDebuggerSettingsConfigurable)).visible(SystemInfo.isWindows)
    val hex = Ref.ObjectRef<Cell<JBCheckBox>>()
    row(init = HexRow(hex, this@CidrDebuggerSettingsConfigurable))
    indent(HexSecondaryIndent(this@CidrDebuggerSettingsConfigurable, hex))
  }

  override fun getId(): String = "CIDR.Debugger.DataViews"

  override fun getDisplayName(): String = CidrDebuggerBundle.message("debug.settings.dataViews.title")
}
