/*
 * Shows a modeless dialog that asks for an indexer command and free-form arguments, then sends
 * them to the project's clangd indexer when Execute is pressed. The panel bindings copy the field
 * text into the shared ClangIndexerCommand only when apply runs, and executeCommand then reads
 * that object. If the provider or a started clangd indexer is missing, a notification is shown
 * instead of running anything.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.DimensionService
import com.intellij.ui.EditorTextField
import com.intellij.ui.TextFieldWithStoredHistory
import com.intellij.ui.layout.panel
import com.intellij.ui.layout.toBinding
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService

import javax.swing.JComponent

class ClangIndexerCustomCommandDialog(val project: Project) : DialogWrapper(project, true, IdeModalityType.MODELESS) {
    /**
     * Assigned in createCenterPanel, which the init() call below triggers, so doOKAction can rely
     * on it being set.
     */
    private lateinit var panel: DialogPanel

    /**
     * Filled by panel.apply() and read by executeCommand, so its values are current only after OK.
     */
    val command = ClangIndexerCommand()


    init {
        title = "Specify indexer command"
        setOKButtonText("Execute")

        init()
        initValidation()
    }

    override fun createCenterPanel(): JComponent? {
        panel = panel {
            row("Command:") {
                val commandField = TextFieldWithStoredHistory("CLANG_INDEXER_COMMAND_FIELD")
                // A blank command warns while typing and errors on apply, which blocks Execute;
                // the accepted text is then saved to the history stored under this key.
                commandField(grow).withBinding({ field: TextFieldWithStoredHistory -> field.text },
                                               { field: TextFieldWithStoredHistory, text: String -> field.text = text },
                                               command::command.toBinding())
                    .withValidationOnInput { if (it.text.isBlank()) warning("Command should not be empty") else null }
                    .withValidationOnApply { if (it.text.isBlank()) error("Command should not be empty") else null }
                    .onApply { commandField.addCurrentTextToHistory() }
                    .focused()
            }

            row {
                cell(isVerticalFlow = true, isFullWidth = true) {
                    label("Arguments:")
                    val arguments = EditorTextField(project, PlainTextFileType.INSTANCE)
                    arguments.setOneLineMode(false)
                    arguments.setFontInheritedFromLAF(false)
                    arguments.font = EditorUtil.getEditorFont()
                    // The multi-line plain-text editor uses the editor font and writes through its
                    // document; pushY lets it take the dialog's extra height.
                    arguments(grow, pushY).withBinding({ editor: EditorTextField -> editor.text },
                                                       { editor: EditorTextField, text: String -> editor.document.setText(text) },
                                                       command::arguments.toBinding())
                }
            }
        }

        // Reuses a stored size for this key if there is one, otherwise falls back to 640x480.
        panel.preferredSize = DimensionService.getInstance().getSize("ClangIndexerCommandDialog") ?: JBUI.size(640, 480)

        return panel
    }

    override fun doOKAction() {
        // apply must run before executeCommand, or command would still hold its old values.
        panel.apply()
        super.doOKAction()
        executeCommand()
    }

    private fun executeCommand() {
        val languageServiceProvider = ClangLanguageServiceProvider.getProvider(project)
        if (languageServiceProvider != null) {
            // The safe cast gives null when no indexer has started or it is not a
            // ClangdIndexerService, and that case leads to the notification.
            val indexerService = languageServiceProvider.ifStartedIndexer as? ClangdIndexerService
            if (indexerService != null) {
                indexerService.executeCommand(command.command, command.arguments)
            }
            else {
                showNotification(project, "ClangdLanguageService not found")
            }
        }
        else {
            showNotification(project, "ClangLanguageServiceProvider not found")
        }
    }
}
