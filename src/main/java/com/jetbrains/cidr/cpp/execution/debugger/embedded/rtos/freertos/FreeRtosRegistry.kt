/*
 * Adds a read-only FreeRTOS objects table to a debug session and refills it at each pause. Setup
 * has two halves: the tab is created later on the UI thread, while a session listener, removed
 * with the process's disposable, posts a registry read to the process's driver and hands the rows
 * back to the UI thread. Both halves share the one table model, and the model is only changed
 * inside invokeLater blocks.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos.freertos

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.intellij.xdebugger.XDebugSessionListener
import com.jetbrains.cidr.cpp.embedded.EmbeddedBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import javax.swing.table.DefaultTableModel

/**
 * The FreeRTOS objects tab of a debug session: the queue registry's named objects, read anew each time the session
 * pauses.
 */
object FreeRtosRegistry {
  fun registerObjectsTab(process: CidrDebugProcess, dataManager: FreeRtosDataManager) {
    val model = object : DefaultTableModel(arrayOf(EmbeddedBundle.message("rtos.objects.column.name"),
                                                   EmbeddedBundle.message("rtos.objects.column.address")), 0) {
      // Every row shows data read from the target, so no cell takes edits.
      override fun isCellEditable(row: Int, column: Int) = false
    }
    val session = process.session
    ApplicationManager.getApplication().invokeLater {
      // Sessions shown without the debugger UI have no tabs.
      val ui = session.ui ?: return@invokeLater
      val content = ui.createContent("FreeRtosObjects", JBScrollPane(JBTable(model)),
                                     EmbeddedBundle.message("rtos.objects.tab.title"), null, null)
      content.isCloseable = false
      ui.addContent(content)
    }
    session.addSessionListener(object : XDebugSessionListener {
      override fun sessionPaused() {
        process.postCommand {
          val objects = dataManager.readObjects()
          ApplicationManager.getApplication().invokeLater {
            // Drops the previous pause's rows first, so an empty registry shows an empty table and
            // not stale entries.
            model.rowCount = 0
            // The handle is shown in lower-case hex: 536870912 becomes 0x20000000.
            objects.forEach { model.addRow(arrayOf(it.name, "0x" + java.lang.Long.toHexString(it.address))) }
          }
        }
      }
    }, process.processDisposable)
  }
}
