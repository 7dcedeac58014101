/*
 * Mirrors clangd traffic and indexing events into two consoles. Each LSP message goes to lspView
 * as a timestamped, clickable line, and indexing start, progress, finish and plain messages go to
 * appView. onIndexingStarted and onIndexingProgress share the flag and the last percent: the start
 * banner prints once, on the first progress call after a start, and a percent line prints only
 * when its whole-number value changes.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ModalityState
import com.intellij.util.ModalityUiUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener

class IndexerServerListener(private val lspView: ConsoleView, private val appView: ConsoleView) : ClangServerListener {

    var indexStartedCame: Boolean = false
    var lastReportedPercent = -1

    override fun onMessage(contents: String, incoming: Boolean) {
        // Printing is moved to the UI thread. The arrow marks the direction: "-->" for incoming
        // messages and "<--" for outgoing ones. Clicking the link opens the full contents in an
        // editor.
        ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState(), {
            val linkText = "${DATE_FORMAT.format(System.currentTimeMillis())} ${if (incoming) "-->" else "<--"}"
            lspView.printHyperlink(linkText) { showJsonInEditor(it, contents, linkText) }
            lspView.print(" ", ConsoleViewContentType.NORMAL_OUTPUT)
            lspView.print(toOneLine(contents), ConsoleViewContentType.NORMAL_OUTPUT)
            lspView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
        })
    }

    override fun onIndexingStarted() {
        indexStartedCame = true
        lastReportedPercent = -1
    }

    override fun onIndexingProgress(processed: Int, total: Int) {
        if (indexStartedCame) {
            appView.printConsole("Indexing started: $total TUs to process")
            indexStartedCame = false
        }
        // The percent is truncated, so 7 of 30 gives 23. A total of zero with nothing processed
        // gives NaN, and toInt turns that into 0.
        val newPercent = (processed.toDouble() / total * 100).toInt()
        // Resetting the percent to -1 at start means the first progress call always prints, even
        // when it reports 0%.
        if (newPercent != lastReportedPercent) {
            lastReportedPercent = newPercent
            appView.printConsole("Progress: $newPercent%")
        }
    }

    override fun onIndexingFinished(deletedSymbolsPaths: MutableList<String>, path: String) {
        appView.printConsole("Indexing finished! ${deletedSymbolsPaths.size} deleted ($path)")
    }

    override fun onIndexingMessage(message: String) {
        appView.printConsole(message)
    }
}
