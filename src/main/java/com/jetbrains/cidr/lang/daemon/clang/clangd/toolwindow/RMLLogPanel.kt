/*
 * Shows a console that collects log text sent through the static log function, above a button that
 * runs a CFG build request for the project. Each new panel becomes the single log target, and
 * disposing it clears that target only if no newer panel has replaced it. Log text is queued onto
 * the EDT and dropped if the target changed meanwhile.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ModalityUiUtil

class RMLLogPanel(val project: Project) : ClangdPanelBase() {

    companion object {

        // the most recently created panel receives all log messages
        @Volatile
        private var instance: RMLLogPanel? = null

        // may be called from background threads, so printing is moved to the EDT
        fun log (
            message: String,
            expansion: String?
        ) : Unit {

            // The target is read once here, and with no panel the message is discarded.
            instance?.let { rmlLog ->

                val edt = edt@{
                    // Drops the print if this panel was disposed or replaced between queuing and
                    // running.
                    if (instance !== rmlLog) return@edt
                    rmlLog.consoleView.print(message, ConsoleViewContentType.NORMAL_OUTPUT)
                    // The expansion follows the message with no separator, and null prints only
                    // the message.
                    if (expansion != null) {
                        rmlLog.consoleView.print(expansion, ConsoleViewContentType.NORMAL_OUTPUT)
                    }
                }

                // Runs at once when already on the EDT, otherwise queues the print.
                ModalityUiUtil.invokeLaterIfNeeded(
                    ModalityState.defaultModalityState()
                ) {
                    edt()
                }
            }
        }

    }

    // ------------------------------------------------------------------------

    val consoleView: ConsoleView

    // ------------------------------------------------------------------------

    init {

        instance = this;
        // The identity check keeps an older panel's disposal from clearing a newer target.
        Disposer.register(this, Disposable {
            if (instance === this) instance = null
        })

        val (panel, console) = createPanel(project)
        consoleView = console

        add(panel)

    }

    private fun createPanel(project: Project): Pair<DialogPanel, ConsoleView> {
        val consoleView = TextConsoleBuilderImpl(project).console
        // Ties the console's lifetime to this panel.
        Disposer.register(this, consoleView)

        (consoleView as? ConsoleViewImpl)?.editor?.settings?.setUseSoftWraps(false)

        val panel = panel {
            row {
                button(
                    "Build CFG"
                ) {
                    OCRmlBuildCFGRequestHandler().handle(project)
                }
            }
            row {
                // With resizableRow, this row takes the extra vertical space.
                cell(consoleView.component)
                    .align(Align.FILL)
            }
            .resizableRow()
        }

        return Pair(panel, consoleView)
    }

}
