/*
 * Predicate that is true only for the shared NoGeneratorItem instance. It compares by identity,
 * not by equality.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.jetbrains.cidr.cpp.cmake.settings.CMakeGeneratorComboBox.Item

internal object IsNoGeneratorItem : Function1<Item, Boolean> {
  override fun invoke(it: Item): Boolean {
    return it === CMakeGeneratorComboBox.NoGeneratorItem
  }
}
