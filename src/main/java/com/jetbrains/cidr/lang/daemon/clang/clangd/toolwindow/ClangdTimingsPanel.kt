/*
 * Shows a table of per-action timing statistics that the Clang language service reports for the
 * file in the editor that last gained focus. A focus listener only records that editor. Nothing is
 * fetched until Refresh is pressed, which resolves the editor's file, requests timing stats
 * asynchronously, sorts the actions by name and publishes a new FileStats on the dispatch thread.
 * The table model reads fileStats on every call, drawing titles in row 0 and one action per row
 * after it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.table.JBTable
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionActionStats
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.table.AbstractTableModel
import javax.swing.table.JTableHeader

class ClangdTimingsPanel(project: Project) : ClangdPanelBase() {
  /**
   * Written by the focus listener and read by the Refresh handler, so it is volatile.
   */
  @Volatile
  var lastEditor: Editor? = null

  /**
   * Replaced whole on the dispatch thread after each successful refresh. While null, the table has
   * only its title row.
   */
  @Volatile
  var fileStats: FileStats? = null

  class FileStats(val fileName: String, val actions: List<ClionActionStats>)

  init {
    add(createTable(project))
    val eventMulticaster = EditorFactory.getInstance().eventMulticaster
    if (eventMulticaster is EditorEventMulticasterEx) {
      eventMulticaster.addFocusChangeListener(EditorEventListener(), this)
    }
  }

  inner class EditorEventListener : FocusChangeListener {
    override fun focusGained(editor: Editor) {
      lastEditor = editor
    }

    override fun focusLost(editor: Editor) {
    }
  }

  /**
   * Each index is a model column, matching the five columns getColumnCount reports.
   */
  private enum class Columns(val index: Int) {
    NAME(0),
    AVERAGE(1),
    LAST(2),
    TOTAL(3),
    COUNT(4)
  }

  private fun createTable(project: Project): JPanel {
    val fileLabel = JLabel("File: ")

    val tableModel = object : AbstractTableModel() {
      override fun getRowCount() = (fileStats?.actions?.size ?: 0) + 1 // + 1 due to the header row

      override fun getColumnCount() = 5

      override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        // Row 0 holds the column titles as ordinary cells, so data rows are shifted by one.
        if (rowIndex == 0) {
          return when (columnIndex) {
            Columns.NAME.index -> "Action"
            Columns.AVERAGE.index -> "Avg."
            Columns.LAST.index -> "Last"
            Columns.TOTAL.index -> "Total"
            Columns.COUNT.index -> "Count"
            else -> null
          }
        }

        // For example, table row 3 shows actions[2].
        val row = rowIndex - 1
        return when (columnIndex) {
          Columns.NAME.index -> fileStats?.actions?.get(row)?.name ?: "Impossible"
          Columns.AVERAGE.index -> formatMs(average(fileStats?.actions?.get(row)))
          Columns.LAST.index -> formatMs(fileStats?.actions?.get(row)?.lastTimeMs)
          Columns.TOTAL.index -> formatMs(fileStats?.actions?.get(row)?.totalTimeMs)
          Columns.COUNT.index -> fileStats?.actions?.get(row)?.counter ?: 0
          else -> null
        }
      }

      fun formatMs(time: Long?): String {
        if (time == null) {
          return "0 ms"
        }
        return "${time} ms"
      }

      // Long times print as whole milliseconds, and averages with two decimals.
      fun formatMs(time: Double): String {
        return "%.2f".format(time) + " ms"
      }

      fun average(stats: ClionActionStats?): Double {
        if (stats == null) return 0.0
        // For example, a total of 250 ms over a counter of 3 gives 83.333…, shown as "83.33 ms".
        return stats.totalTimeMs.toDouble() / stats.counter.toDouble()
      }
    }

    val table = JBTable(tableModel)
    table.setTableHeader(JTableHeader())

    val button = JButton("Refresh!")
    button.addActionListener {
      // If no editor has gained focus yet, clicking does nothing.
      val textEditor: Editor = lastEditor ?: return@addActionListener
      val file: VirtualFile? = FileDocumentManager.getInstance().getFile(textEditor.document)
      if (ClangdBridge.isSupported(project, file)) {
        val service: ClangLanguageService = ClangLanguageServiceProvider.getIfStarted(project)
        (service.requestTimingStats(file ?: return@addActionListener)
          .thenAccept {
            // A null result leaves the previously shown stats in place.
            if (it == null) {
              null
            } else {
              // Copies the action entries and sorts them by name, so row order stays stable
              // between refreshes.
              val sortedActionsStats = ArrayList(it.actions!!.values)
              if (sortedActionsStats.size > 1) sortedActionsStats.sortWith(Comparator { a, b -> compareValues(a.name, b.name) })
              val newStats = FileStats(it.fileName!!, sortedActionsStats)
              // The new snapshot, label and table are changed together on the dispatch thread.
              // updateUI makes the table re-read the model.
              ApplicationManager.getApplication().invokeLater {
                fileStats = newStats
                fileLabel.text = "File: " + newStats.fileName
                table.updateUI()
              }
            }
          })
      }
    }

    // Stacks the Refresh button above a panel holding the file label and the table.
    val centerPanel = JPanel(BorderLayout())
    centerPanel.add(button, BorderLayout.PAGE_START)

    val panel = JPanel(BorderLayout())
    panel.add(fileLabel, BorderLayout.PAGE_START)
    panel.add(table, BorderLayout.CENTER)

    centerPanel.add(panel, BorderLayout.CENTER)

    return centerPanel
  }

}
