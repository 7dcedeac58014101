/*
 * Supplies the indexing thread count currently selected in the combo box model, read as an Int.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import javax.swing.DefaultComboBoxModel

internal class IndexingThreadsSelection(
  private val indexingThreadsModel: DefaultComboBoxModel<Int>,
) : () -> Int? {
  override fun invoke(): Int? = indexingThreadsModel.selectedItem as Int
}
