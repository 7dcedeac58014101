package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.options.DslConfigurableBase
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.execution.CidrDebuggerBundle

/** Values are presented as Objective-C ones (with the Cocoa and Core Data renderers) in the Objective-C IDE. */
internal val PRESENT_AS_OBJC: Boolean = PlatformUtils.isAppCode()

/** Offers the C++ type name decoration row on the page; on unless the option is set to false. */
private const val CXX_NAME_DECORATION_REGISTRY_KEY = "cidr.debugger.cxx.name.decoration"

/**
 * The data views page of the debugger settings: value renderers, Natvis, values filter, number formatting and C++ type
 * name decoration (DebuggerSettingsGroup).
 */
class CidrDebuggerSettingsConfigurable(val settings: CidrDebuggerSettings) : DslConfigurableBase(), SearchableConfigurable {

  override fun createPanel(): DialogPanel = panel {
    DebuggerSettingsGroup(Registry.`is`(CXX_NAME_DECORATION_REGISTRY_KEY, true), this@CidrDebuggerSettingsConfigurable)(this)
  }

  /** The id the settings action of the Qt renderers opens (CidrDebuggerOpenQt6SettingsAction). */
  override fun getId(): String = "Debugger.ObjectiveC"

  override fun getDisplayName(): String = CidrDebuggerBundle.message("debug.settings.dataViews.title")
}
