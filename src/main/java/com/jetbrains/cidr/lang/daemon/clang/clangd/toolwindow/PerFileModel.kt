package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo
import javax.swing.table.AbstractTableModel

/**
 * Kilobytes as whole megabytes, rounded down.
 */
fun kb2Mb(kb: Int): Int = kb / 1024

/**
 * The rows of the info panel's per-file table: each file clangd holds and the megabytes it uses.
 */
class PerFileModel : AbstractTableModel() {
  private var perFile: List<ClangMemoryUsageInfo.PerFile> = emptyList()

  fun setPerFile(perFile: List<ClangMemoryUsageInfo.PerFile>) {
    this.perFile = perFile
    fireTableDataChanged()
  }

  override fun getRowCount(): Int = perFile.size

  override fun getColumnCount(): Int = 2

  override fun getColumnName(column: Int): String = if (column == 0) "File" else "Memory, MB"

  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any = perFile[rowIndex].let { if (columnIndex == 0) it.path else kb2Mb(it.kb) }
}
