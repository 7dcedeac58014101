/*
 * Applied to an expandable text field, it shows the effective default build options as placeholder
 * text while the field is empty.
 */
package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.ui.components.fields.ExpandableTextField
import com.jetbrains.cidr.cpp.makefile.settings.EFFECTIVE_DEFAULT_BUILD_OPTIONS

internal object EffectiveDefaultBuildOptionsHint : (ExpandableTextField) -> Unit {
  override fun invoke(field: ExpandableTextField) {
    field.emptyText.setText(EFFECTIVE_DEFAULT_BUILD_OPTIONS)
  }
}
