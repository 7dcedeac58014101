/*
 * Table column that shows an entry's url as text and writes edits straight back into that entry's
 * url.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.util.ui.table.TableModelEditor.EditableColumnInfo

class UrlColumnInfo : EditableColumnInfo<NtSymbolPathEntry, String>() {
  override fun valueOf(item: NtSymbolPathEntry): String = item.url

  override fun setValue(item: NtSymbolPathEntry, value: String) {
    item.url = value
  }
}
