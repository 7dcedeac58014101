/*
 * Sets the given modules cache value as the selected item of its combo box model.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import javax.swing.DefaultComboBoxModel

internal class ModulesCacheSetter(
  private val modulesCacheModel: DefaultComboBoxModel<Int>,
) : (Int?) -> Unit {
  override fun invoke(value: Int?) {
    modulesCacheModel.selectedItem = value as Int
  }
}
