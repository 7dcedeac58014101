/*
 * Shows clangd timing statistics for the file in the most recently focused editor, as a Refresh
 * button above a five-column table. A focus listener records the last editor. Refresh asks the
 * running clang language service for that file's per-action stats and stores them in `fileStats`.
 * It then updates the file label and fires a table change on the UI thread. The table model reads
 * `fileStats` on every call, so the table shows whatever was stored last.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.ui.table.JBTable
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionActionStats

import java.awt.BorderLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.table.AbstractTableModel
import javax.swing.table.JTableHeader

class ClangdTimingsPanel(project: Project) : ClangdPanelBase() {
  class FileStats(val fileName: String, val actions: List<ClionActionStats>)

  /**
   * The stats callback may write this off the UI thread while the table model reads it on the UI
   * thread; being volatile, the model sees the newest reference.
   */
  @Volatile
  var fileStats: FileStats? = null

  /**
   * Written by the focus listener and read by Refresh, which does nothing until some editor has
   * gained focus.
   */
  @Volatile
  var lastEditor: Editor? = null

  inner class EditorEventListener : FocusChangeListener {
    override fun focusGained(editor: Editor) {
      lastEditor = editor
    }

    override fun focusLost(editor: Editor) {}
  }

  private enum class Columns(val index: Int) {
    NAME(0),
    AVERAGE(1),
    LAST(2),
    TOTAL(3),
    COUNT(4)
  }

  private fun createTable(project: Project): JPanel {
    val lbl = JLabel("File: ")

    val model = object : AbstractTableModel() {
      override fun getRowCount(): Int {
        // One extra row holds the column titles, so with no stats the table shows only the titles;
        // with 3 actions it has 4 rows.
        return (fileStats?.actions?.size ?: 0) + 1
      }

      override fun getColumnCount(): Int {
        return 5
      }

      override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        // Row 0 holds the column titles
        if (rowIndex == 0) {
          when (columnIndex) {
            Columns.NAME.index -> return "Action"
            Columns.AVERAGE.index -> return "Avg."
            Columns.LAST.index -> return "Last"
            Columns.TOTAL.index -> return "Total"
            Columns.COUNT.index -> return "Count"
          }
          return null
        }

        // Shift past the title row, so table row 1 reads `actions[0]`.
        val row = rowIndex - 1
        val stats = fileStats?.actions?.get(row)

        return when (columnIndex) {
          Columns.NAME.index -> stats?.name ?: "Impossible"
          Columns.AVERAGE.index -> formatMs(average(stats))
          Columns.LAST.index -> formatMs(stats?.lastTimeMs)
          Columns.TOTAL.index -> formatMs(stats?.totalTimeMs)
          Columns.COUNT.index -> stats?.counter ?: 0
          else -> null
        }

      }

      fun formatMs(time: Long?): String {
        return if (time == null) "0 ms" else "$time ms"
      }

      fun formatMs(time: Double): String {
        return "%.2f".format(time) + " ms"
      }

      // Computed as total divided by count, for example 50 ms over 4 runs gives 12.5, shown as
      // "12.50 ms".
      fun average(stats: ClionActionStats?): Double {
        if (stats == null) return 0.0

        return stats.totalTimeMs.toDouble() / stats.counter
      }
    }
    val table = JBTable(model)
    table.setTableHeader(JTableHeader())

    val refreshButton = JButton("Refresh!")
    refreshButton.addActionListener(object : ActionListener {
      override fun actionPerformed(e: ActionEvent) {
        val editor = lastEditor ?: return
        val file = FileDocumentManager.getInstance().getFile(editor.document)

        if (!ClangdBridge.isSupported(project, file)) return

        val ls: ClangLanguageService = ClangLanguageServiceProvider.getIfStarted(project)
        val vf = file ?: return

        // `fileStats` is set before the UI update is queued, so the table sees the new data when
        // the change is fired; label and model are touched only inside `invokeLater` on the UI
        // thread.
        ls.requestTimingStats(vf).thenAccept { actions ->
          fileStats = FileStats(vf.name, actions)
          ApplicationManager.getApplication().invokeLater {
            lbl.text = "File: " + vf.name
            model.fireTableDataChanged()
          }
        }
      }
    })


    val panel = JPanel(BorderLayout())
    panel.add(refreshButton, BorderLayout.PAGE_START)
    val tablePanel = JPanel(BorderLayout())
    tablePanel.add(lbl, BorderLayout.PAGE_START)
    tablePanel.add(table, BorderLayout.CENTER)
    panel.add(tablePanel, BorderLayout.CENTER)

    return panel
  }


  init {
    val table = createTable(project)
    add(table)
    val events = EditorFactory.getInstance()
      .getEventMulticaster()
    // The focus listener is added only when the multicaster is the extended type; otherwise
    // `lastEditor` stays null and Refresh has no effect.
    if (events is EditorEventMulticasterEx) {
      // Passing this panel as the parent disposable ties the listener's lifetime to the panel.
      events.addFocusChangeListener(EditorEventListener(), this)
    }
  }

}
