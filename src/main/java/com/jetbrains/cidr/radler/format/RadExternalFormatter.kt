/*
 * Formats C++ files by sending them to the backend formatter model rather than formatting locally.
 * activeForFile limits it to CppFile, and format hands the work to doFormat, returning the input
 * range unchanged. A PSI file with no virtual file is sent as text and formatted synchronously,
 * and the result replaces the document. A file on disk is sent as a document id and range, and
 * formatting starts asynchronously under the project lifetime.
 */
package com.jetbrains.cidr.radler.format

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.ExternalFormatProcessor
import com.jetbrains.rd.lang.toRdLanguageOrThrow
import com.jetbrains.rdclient.document.getFirstDocumentId
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.toRdTextRange
import com.jetbrains.rider.cpp.fileType.CppLanguage
import com.jetbrains.rider.cpp.fileType.psi.CppFile
import com.jetbrains.rider.model.RdDocumentRange
import com.jetbrains.rider.model.RdStringRange
import com.jetbrains.rider.model.formatterModel

class RadExternalFormatter : ExternalFormatProcessor {
    override fun activeForFile(file: PsiFile): Boolean {
        return file is CppFile
    }

    override fun format(source: PsiFile, range: TextRange, canChangeWhiteSpacesOnly: Boolean, keepLineBreaks: Boolean, enableBulkUpdate: Boolean, cursorOffset: Int): TextRange {
        doFormat(source.project, source, range, enableBulkUpdate)
        return range
    }

    override fun indent(source: PsiFile, lineStartOffset: Int): String? {
        return null
    }

    private fun doFormat(project: Project, source: PsiFile, range: TextRange, enableBulkUpdate: Boolean) {
        if (source !is CppFile)
            return

        val language = CppLanguage.toRdLanguageOrThrow()
        val solution = IdeBackend.getInstance(project).solution
        val file = source.virtualFile
        if (file == null) {
            val request = RdStringRange(source.text, null, range.toRdTextRange(), language)
            // sync waits for the backend's formatted text, and setText then replaces the whole
            // document, not only the requested range.
            val text = solution.formatterModel.doFormatText.sync(request)
            val document = source.viewProvider.document
            document?.setText(text)
        } else {
            // Formatting is skipped when the file has no document or the document has no id for
            // this project.
            val fileDocument = FileDocumentManager.getInstance().getDocument(file)
                ?: return

            val documentId = fileDocument.getFirstDocumentId(project)
                ?: return

            val request = RdDocumentRange(documentId, range.toRdTextRange(), language)

            // start does not wait for the backend, so format returns before the document changes.
            solution.formatterModel.doFormatDocument.start(project.lifetime, request)
        }
    }

    override fun getId(): String {
        return "cpp"
    }
}
