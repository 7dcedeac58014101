/*
 * Sets the given thread count as the selected item of the indexing threads combo box model.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import javax.swing.DefaultComboBoxModel

internal class IndexingThreadsSetter(
  private val indexingThreadsModel: DefaultComboBoxModel<Int>,
) : (Int?) -> Unit {
  override fun invoke(value: Int?) {
    indexingThreadsModel.selectedItem = value as Int
  }
}
