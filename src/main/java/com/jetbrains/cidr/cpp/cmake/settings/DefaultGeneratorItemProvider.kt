/*
 * Singleton supplier that returns the shared DefaultGeneratorItem every time it is invoked.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.jetbrains.cidr.cpp.cmake.settings.CMakeGeneratorComboBox.Item

internal object DefaultGeneratorItemProvider : Function0<Item> {
  override fun invoke(): Item {
    return CMakeGeneratorComboBox.DefaultGeneratorItem
  }
}
