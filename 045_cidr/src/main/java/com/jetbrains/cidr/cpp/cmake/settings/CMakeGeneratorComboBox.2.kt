package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem

/**
 * Adds a new combo box whose selected item is kept in sync with prop.
 */
fun Row.generatorComboBox(prop: GraphProperty<CMakeGeneratorComboBox.Item>) : Cell<CMakeGeneratorComboBox> {
  return cell(CMakeGeneratorComboBox()).bindItem(prop)
}
