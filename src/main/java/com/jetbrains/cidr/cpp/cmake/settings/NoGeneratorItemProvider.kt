/*
 * Ignores its Boolean argument and always returns the shared NoGeneratorItem singleton.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.jetbrains.cidr.cpp.cmake.settings.CMakeGeneratorComboBox.Item

internal object NoGeneratorItemProvider : Function1<Boolean, Item> {
  override fun invoke(it: Boolean): Item {
    return CMakeGeneratorComboBox.NoGeneratorItem
  }
}
