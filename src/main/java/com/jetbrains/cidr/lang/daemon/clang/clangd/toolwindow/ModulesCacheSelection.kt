/*
 * Supplies the modules cache value currently selected in the combo box model, read as an Int.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import javax.swing.DefaultComboBoxModel

internal class ModulesCacheSelection(
  private val modulesCacheModel: DefaultComboBoxModel<Int>,
) : () -> Int? {
  override fun invoke(): Int? = modulesCacheModel.selectedItem as Int
}
