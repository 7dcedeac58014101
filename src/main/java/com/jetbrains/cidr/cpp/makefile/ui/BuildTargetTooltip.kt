/*
 * Applied to a text field as a function, it sets the field's tooltip to the bundled build-target
 * message.
 */
package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.ui.components.JBTextField
import com.jetbrains.cidr.cpp.makefile.MakefileBundle

internal object BuildTargetTooltip : (JBTextField) -> Unit {
  override fun invoke(field: JBTextField) {
    field.toolTipText = MakefileBundle.message("build.target.tooltip")
  }
}
