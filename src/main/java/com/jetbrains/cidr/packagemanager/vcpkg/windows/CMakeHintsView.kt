/*
 * Shows CMake hint text in a dialog and copies it to the clipboard when the user confirms. The
 * action filters the text first: it trims every line and drops blank lines and lines starting with
 * #. The dialog shows the result in a read-only editor pane inside a scroll pane, and its OK
 * button copies that same filtered text before closing.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import java.awt.Dimension
import java.awt.datatransfer.StringSelection
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.ScrollPaneConstants

class CMakeHintsView {
    class CMakeHintsViewAction(val text: String, val project: Project):
        DumbAwareAction(PackageManagerBundle.message("cmake.hints.view.action.name")) {
        override fun actionPerformed(e: AnActionEvent) {
            // For example, the lines "  # comment", "" and " find_package(x) " become just
            // "find_package(x)".
            CMakeHintsViewWindow(
                text.split("\n")
                    .map { it.trim() }
                    .filterNot { it.isBlank() || it.startsWith("#") }
                    .joinToString(separator = "\n"),
                project)
                .show()
        }
    }

    class CMakeHintsViewWindow(val text: String, val project: Project): DialogWrapper(project) {
        val panel: JBScrollPane

        init {
            panel = JBScrollPane(JEditorPane().apply {
                this.text = text
                isEditable = false
                this.minimumSize = Dimension(10, 10)
            }, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)
                .apply {
                    minimumSize = Dimension(10, 10)
                }
            setOKButtonText(PackageManagerBundle.message("cmake.hints.view.window.ok.button.name"))
            title = PackageManagerBundle.message("cmake.hints.view.window.name")
            // init() must come last because it calls createCenterPanel, which needs panel already
            // assigned.
            init()
        }

        override fun createCenterPanel(): JComponent {
            return panel {
                row { label(PackageManagerBundle.message("cmake.hints.view.window.hint")) }
                // The scroll pane fills a resizable row and column, so the text area grows with
                // the dialog.
                row { cell(panel).align(Align.FILL).resizableColumn() }.resizableRow()
            }.apply {
                preferredSize = Dimension(500, 300)
                minimumSize = Dimension(20, 20)
            }
        }

        override fun doOKAction() {
            // Copying happens before super.doOKAction() closes the dialog.
            CopyPasteManager.getInstance().setContents(StringSelection(text))
            super.doOKAction()
        }
    }
}
