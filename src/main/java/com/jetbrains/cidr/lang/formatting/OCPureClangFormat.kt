/*
 * Defines an IDE action that formats the file open in the editor with every registered external
 * formatter. It formats the current selection if there is one, and the whole text otherwise.
 * Pending documents are committed first, then formatting runs inside an undo-transparent write
 * action. Without an editor, or when the document has no PSI file, the action changes nothing.
 */
package com.jetbrains.cidr.lang.formatting

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.ExternalFormatProcessor
import com.intellij.util.DocumentUtil
import java.util.function.Consumer

class OCPureClangFormat : DumbAwareAction() {

    override fun update(e: AnActionEvent) {
        // Enabled whenever a project is present, even with no editor open; in that case
        // actionPerformed returns without formatting.
        e.presentation.isEnabledAndVisible = getEventProject(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val context = e.dataContext
        val project = CommonDataKeys.PROJECT.getData(context) ?: return
        // Committing first keeps the PSI text, and so the length used for the whole-file range, in
        // step with what the editor shows.
        PsiDocumentManager.getInstance(project).commitAllDocuments()
        val editor = CommonDataKeys.EDITOR.getData(context)
        val virtualFiles = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(context)
        var file: PsiFile? = null
        var dir: PsiDirectory? = null
        var hasSelection = false
        if (editor != null) {
            file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument())
            // A document with no PSI file ends the action here.
            if (file == null) return
            dir = file.getContainingDirectory()
            hasSelection = editor.getSelectionModel().hasSelection()
        }
        if (file != null && editor != null) {
            // Formatting changes the document, so it has to run inside a write action.
            DocumentUtil.writeInRunUndoTransparentAction(object : Runnable {
                override fun run() {
                    // Each registered ExternalFormatProcessor is called in turn.
                    // forEachExtensionSafe keeps one failing extension from stopping the rest.
                    ExternalFormatProcessor.EP_NAME.forEachExtensionSafe(
                        Consumer { clangFormat ->
                            val element = file!!
                            // Format only the selection if there is one, otherwise the whole file
                            val range = if (hasSelection) TextRange(editor.getSelectionModel().getSelectionStart(), editor.getSelectionModel().getSelectionEnd()) else TextRange(
                                0,
                                file!!.getTextLength()
                            )
                            clangFormat.format(element, range, false, false, false, -1)
                        })
                }
            })
        }
    }
}
