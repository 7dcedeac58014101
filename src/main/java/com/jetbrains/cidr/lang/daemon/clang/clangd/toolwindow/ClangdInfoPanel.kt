/*
 * Shows clangd server state in a tool window panel: memory usage with a per-file table, preamble
 * statistics for the file in the selected editor, resolve counts, and the server PID with a status
 * word. Every label is filled once at construction from the current telemetry and server state.
 * After that, message bus listeners rewrite the labels: server events update the PID, memory label
 * and table, telemetry events refresh the preamble and resolve text, and editor selection changes
 * refresh the preamble text. Each bus connection is bound to this panel as its Disposable, so the
 * listeners are disconnected when the panel is disposed.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.ui.table.JBTable
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.BuildPreambleError
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetryListener
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel

class ClangdInfoPanel(project: Project) : ClangdPanelBase() {
  /**
   * Falls back to an all-N/A line when no editor has a file or telemetry is null. Reparsed counts
   * exclude cancelled parses, e.g. 10 parses with 3 cancels shows "reparsed: 7, cancelled: 3". The
   * "didn't hit" count is the subset of failures whose error is DidntHitTargetFile.
   */
  fun makePreambleStatsText(project: Project): String {
    val selectedEditor = FileEditorManager.getInstance(project).selectedEditor
    val curFile = selectedEditor?.file?.path
    val telemetry = ClangLanguageServiceProvider.getIfStarted(project).telemetry

    return if (curFile == null || telemetry == null) {
      "Preamble [reparsed: N/A, cancelled: N/A, reused: N/A, failed: N/A, empty: N/A]"
    } else {
      telemetry.preambleTelemetry.let {
        val parses = it.getPreambleParses(curFile)
        val reuses = it.getPreambleReuses(curFile)
        val failed = it.getPreambleFailures(curFile)
        val didntHit = it.getPreambleFailures(curFile, BuildPreambleError.DidntHitTargetFile)
        val cancels = it.getPreambleCancels(curFile)
        "Preamble [reparsed: ${parses - cancels}, cancelled: $cancels, reused: $reuses, failed: $failed ($didntHit didn't hit)]"
      }
    }
  }
  /**
   * Resolve counts are project-wide client totals, so unlike the preamble text this needs no
   * selected editor.
   */
  fun makeResolveStatsText(project: Project): String {
    val telemetry = ClangLanguageServiceProvider.getIfStarted(project).telemetry

    return if (telemetry == null) {
      "Resolve [resolved: N/A, failed: N/A, avoided: N/A]"
    } else {
      telemetry.clientsTelemetry.let {
        val resolved = it.resolvedViaClangd
        val resolveFailed = it.resolveViaClangdFailed
        val resolveAvoided = it.resolveViaClangdAvoided
        "Resolve [resolved: $resolved, failed: $resolveFailed, avoided: $resolveAvoided]"
      }
    }
  }
  /**
   * A serverPid of -1 is shown as "Unknown". The caller's status goes in brackets, e.g. "Clangd
   * server PID: 1234 [Shut Down]".
   */
  private fun makePidText(project: Project, status: String): String {
    val service = ClangLanguageServiceProvider.getIfStarted(project)
    val pid = service.serverPid
    return "Clangd server PID: ${ if (pid == -1) "Unknown" else pid.toString() } [$status]"
  }

  init {
    //region Components init
    val centerPanel = JPanel(BorderLayout())
    val memoryLabel = JLabel(ClangdBundle.message("language.cpp.clangd.memory.usage.info.na"))
    val preambleLabel = JLabel(makePreambleStatsText(project))
    val resolveLabel = JLabel(makeResolveStatsText(project))
    // The status starts as "Running" and is replaced only by later server events.
    val pidLabel = JLabel(makePidText(project, "Running"))
    val perFileModel = PerFileModel()
    val table = JBTable(perFileModel)
    //endregion

    //region Center panel layout
    centerPanel.add(memoryLabel, BorderLayout.PAGE_START)

    val preamblePanel = JPanel(BorderLayout())
    preamblePanel.add(preambleLabel, BorderLayout.PAGE_START)

    val resolvePanel = JPanel(BorderLayout())
    resolvePanel.add(resolveLabel, BorderLayout.PAGE_START)

    val pidPanel = JPanel(BorderLayout())
    pidPanel.add(pidLabel, BorderLayout.PAGE_START)

    val perFilePanel = JPanel(BorderLayout())
    perFilePanel.add(JLabel(ClangdBundle.message("language.cpp.clangd.info.panel.per.file.label")), BorderLayout.PAGE_START)
    perFilePanel.add(table, BorderLayout.CENTER)

    // Adding without a constraint puts each panel in its parent's BorderLayout center. The panels
    // therefore nest, stacking memory, preamble, resolve and PID labels top to bottom, with the
    // table filling the remaining space.
    pidPanel.add(perFilePanel)
    resolvePanel.add(pidPanel)
    preamblePanel.add(resolvePanel)
    centerPanel.add(preamblePanel, BorderLayout.CENTER)
    //endregion

    //region Panels layout
    add(centerPanel)
    //endregion

    //region Event handlers
    project.messageBus.connect(this).subscribe(ClangServerListener.TOPIC, object : ClangServerListener {
      override fun onServerRunning() {
        updatePid("Running")
      }

      override fun onServerFailure() {
        updatePid("Failure")
      }

      override fun onServerShutDown() {
        updatePid("Shut Down")
      }

      private fun updatePid(status: String) {
        pidLabel.text = makePidText(project, status)
      }

      override fun onMemoryUsageInfoReceived(info: ClangMemoryUsageInfo) {
        // The three memory figures are converted with kb2Mb before being formatted into the bundle
        // message.
        memoryLabel.text = ClangdBundle.message("language.cpp.clangd.memory.usage.info", kb2Mb(info.workingSet), kb2Mb(info.drafts), kb2Mb(info.unsaved))
        perFileModel.setPerFile(info.perFile)
        // Redraws the table so it shows the rows just given to the model.
        table.updateUI()
      }
    })
    project.messageBus.connect(this).subscribe(ClangTelemetryListener.TOPIC, object : ClangTelemetryListener {
      override fun onPreambleTelemetry(telemetry: ClangTelemetry) {
        preambleLabel.text = makePreambleStatsText(project)
      }

      override fun onClientsTelemetry(telemetry: ClangTelemetry) {
        resolveLabel.text = makeResolveStatsText(project)
      }
    })
    project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      // The preamble line depends on the selected editor's file, so it is rebuilt whenever the
      // selection moves.
      override fun selectionChanged(event: FileEditorManagerEvent) {
        preambleLabel.text = makePreambleStatsText(project)
      }
    })
    //endregion
  }
}
