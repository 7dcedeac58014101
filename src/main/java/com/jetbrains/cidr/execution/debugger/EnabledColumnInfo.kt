/*
 * Table column that shows an entry's isEnabled flag and writes edits straight back into that
 * entry.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.util.ui.table.TableModelEditor.EditableColumnInfo

class EnabledColumnInfo : EditableColumnInfo<NtSymbolPathEntry, Boolean>() {
  /**
   * Reports the primitive boolean type, not the boxed Boolean, as the column's class.
   */
  override fun getColumnClass(): Class<*> = Boolean::class.javaPrimitiveType!!

  override fun valueOf(item: NtSymbolPathEntry): Boolean = item.isEnabled

  override fun setValue(item: NtSymbolPathEntry, value: Boolean) {
    item.isEnabled = value
  }
}
