/*
 * Creates the live watches tab for a debug session: builds the tree table, puts its toolbar and a
 * scrolling table into a single resizable row, and adds the result as a non-closeable content to
 * the runner layout. Disposal is chained so that the content manager disposes the debug process UI
 * disposable, which in turn disposes the tree table.
 */
@file:JvmName("LiveWatchesTreeTableKt")

package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.execution.ui.layout.PlaceInGrid
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.memory.Address

internal val fakeThread: LLThread =
  LLThread(-1L, null, null, null, null)
internal val fakeFrame: LLFrame =
  LLFrame(-1, "nowhere", null, null, 1, Address.fromUnsignedLong(0L), null, true, true, null)

internal fun addLiveContent(ui: RunnerLayoutUi, session: LiveWatchesDebugSession) {

  val treeTable = LiveWatchesTreeTable(session)

  // The tree table lives only as long as the debug process UI disposable.
  Disposer.register(session.debugProcess.uiDisposable, treeTable)

  val toolbar = ActionManager.getInstance().createActionToolbar("toolbar", treeTable.toolbarActions, false)
  // Toolbar actions take their data context from the tree table.
  toolbar.targetComponent = treeTable

  val panel = panel {
    row {
      cell(toolbar.component).align(AlignY.TOP)
      scrollCell(treeTable).align(Align.FILL)
    }.resizableRow()
  }

  val content = ui.createContent(
    "liveWatches",
    panel, CLionExecutionBundle.message("livewatches.tab.title"), null, null
  )
  content.isCloseable = false

  // Other code can find the tree table from the content through this key.
  content.putUserData(LiveWatchesTreeTable.LIVE_WATCHES_TREE_TABLE_KEY, treeTable)

  ui.addContent(content, 10, PlaceInGrid.right, false)

  // Closing the runner UI disposes the debug process UI disposable and, through the registration
  // above, the tree table.
  Disposer.register(ui.contentManager, session.debugProcess.uiDisposable)
}
