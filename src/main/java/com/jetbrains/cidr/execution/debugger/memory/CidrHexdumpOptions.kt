/*
 * Holds hexdump layout settings: a block size read once from the registry, and a column count
 * stored per document. The per-document count lives in the document's user data and falls back to
 * a last-used count kept in PropertiesComponent, which defaults to 16. configure seeds a document
 * with the last-used count, capped at the block size. The option actions offer column counts up to
 * the block size in a popup group. Picking one stores it both on the document and as the new
 * last-used value, then refreshes the document.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUsagesCollector
import kotlinx.coroutines.launch

class CidrHexdumpOptions : CidrMemoryDocOptions {
  companion object {
    private const val COLUMNS_KEY_NAME = "cidr.debugger.hexdump.columns.count.key"
    private val COLUMNS_KEY = Key<Int>(COLUMNS_KEY_NAME)
    private const val defaultColumnsCount = 16

    /**
     * A count set on this document wins; otherwise the last value saved across documents is used.
     */
    fun getColumnsCount(document: Document): Int = document.getUserData(COLUMNS_KEY) ?: getLastUsedColumns()

    private fun setColumnsCount(document: Document, columnsCount: Int) {
      document.putUserData(COLUMNS_KEY, columnsCount)
    }

    private fun getLastUsedColumns(): Int = PropertiesComponent.getInstance().getInt(COLUMNS_KEY_NAME, defaultColumnsCount)

    private fun saveLastUsedColumns(columnsCount: Int) =
      PropertiesComponent.getInstance().setValue(COLUMNS_KEY_NAME, columnsCount, defaultColumnsCount)
  }

  val blockSize: Int

  init {
    // For example, 4096 passes because 0x1000 and 0x0FFF share no bits, while 3000, 0 or -8 all
    // fall back to 4096.
    Registry.intValue("cidr.debugger.memory.hex.blockSize").let { // only a positive power of two is accepted
      blockSize = if (it > 0 && it.and(it - 1) == 0) it else 4096
    }
  }

  override fun configure(memoryDoc: CidrMemoryDoc<*>) {
    memoryDoc.docAccess.edit {
      initColumns(document)
    }
  }

  private fun initColumns(document: Document) {
    // With a block size of 8 and a saved count of 16, the document starts with 8 columns.
    var columnsCount = getLastUsedColumns()
    if (columnsCount > blockSize) columnsCount = blockSize
    setColumnsCount(document, columnsCount)
  }

  class CidrHexdumpColumnsCountAction(private val memoryDoc: CidrMemoryDoc<*>, private val columnsCount: Int) : DumbAwareToggleAction(columnsCount.toString()) {
    override fun isSelected(e: AnActionEvent): Boolean = memoryDoc.docAccess.read {
      getColumnsCount(document) == columnsCount
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      // Only selecting a count does anything. Selecting the count that is already active still
      // logs, stores and refreshes.
      if (!state) return
      CidrDebuggerUsagesCollector.logHexdumpColumnsChanged(e.project, columnsCount)
      // Saving the last-used value here means documents configured later start with this count.
      memoryDoc.docAccess.edit {
        setColumnsCount(document, columnsCount)
        saveLastUsedColumns(columnsCount)
      }
      // The refresh runs after the edit block, so it redraws with the new column count.
      e.coroutineScope.launch {
        memoryDoc.refresh()
      }
    }

    /**
     * The update runs on a background thread, so isSelected reads the count through
     * docAccess.read.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT
  }

  override fun getOptionActions(memoryDoc: CidrMemoryDoc<*>): List<AnAction> {
    val actions = ArrayList<AnAction>()
    for (columnsCount in intArrayOf(1, 2, 4, 8, 16, 32, 64)) {
      // With a block size of 16, only 1 through 16 are offered; 32 and 64 are left out.
      if (columnsCount <= blockSize) {
        actions.add(CidrHexdumpColumnsCountAction(memoryDoc, columnsCount))
      }
    }

    val group = DefaultActionGroup(CidrDebuggerBundle.message("debug.hexdump.columns.option.name"), actions)
    // Shows the counts as a submenu under the group name rather than inline.
    group.isPopup = true

    return arrayListOf(group)
  }
}
