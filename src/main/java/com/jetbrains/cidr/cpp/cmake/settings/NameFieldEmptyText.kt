/*
 * Refreshes the placeholder of the name field to the profile name derived from the current build
 * type and toolchain. It passes null as the explicit name.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.jetbrains.cidr.cpp.cmake.CMakeSettings

internal class NameFieldEmptyText(private val configurable: CMakeProfileConfigurable, private val cellBuilder: Cell<JBTextField>) : Function0<Unit> {
  override fun invoke() {
    cellBuilder.component.emptyText.setText(CMakeSettings.getEffectiveProfileName(null, configurable.buildType, configurable.toolchainName))
  }
}
