/*
 * Reformats files created by the project wizard, waiting until the backend's C++ project model
 * reports a change of its loaded state. reformatProjectFiles splits the files into source files
 * and other files. It records each source document with its modification stamp, keyed by path, and
 * hands both groups to ReformatProjectFilesCallback, which runs once.
 * sendRequestToFormatSourceFile sends a document's full text to the backend formatter and passes
 * the result to SourceFileFormatCallback.
 */
package com.jetbrains.cidr.radler.format

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.ExternalFormatProcessor
import com.jetbrains.cidr.lang.formatting.CidrProjectWizardFilesFormatter
import com.jetbrains.rd.lang.toRdLanguageOrThrow
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.toRdTextRange
import com.jetbrains.rider.cpp.fileType.CppLanguage
import com.jetbrains.rider.model.cppProjectModel
import com.jetbrains.rider.model.formatterModel
import com.jetbrains.rider.model.RdStringRange
import com.jetbrains.rider.projectView.solution

class RadProjectWizardFormatter : CidrProjectWizardFilesFormatter() {
    companion object {
        val logger = Logger.getInstance(RadProjectWizardFormatter::class.java)

        @JvmStatic
        fun createClangFormatConfigurationIfNeed(project: Project) {
            // The configuration action runs only when an external formatter with the id
            // ClangFormat is registered.
            ExternalFormatProcessor.findExternalFormatter("ClangFormat").ifPresent(ClangFormatConfigurationAction(project))
        }
    }

    override fun reformatProjectFiles(files: MutableList<out VirtualFile>, project: Project) {
        val sourceFiles = files.filter { isSourceFile(it) }
        // subtract returns a set, so duplicate files in the input appear once among the other
        // files.
        val otherFiles = files.subtract(sourceFiles.toSet())
        val sourceFilesToReformat = mutableMapOf<String, Pair<Document, Long>>()

        for (file in sourceFiles) {
            val document = FileDocumentManager.getInstance().getDocument(file)
            if (document == null) {
                logger.warn("Cannot format project file: document is null")
                continue
            }

            // Keyed by path, so a later file with the same path replaces the earlier entry.
            sourceFilesToReformat[file.path] = Pair(document, document.modificationStamp)
        }

        val projectModel = project.solution.cppProjectModel
        val continuationCallback = ReformatProjectFilesCallback(project, sourceFilesToReformat, this, otherFiles)
        // adviseOnce handles only the first change of the loaded state within the project
        // lifetime, so the callback runs at most once.
        projectModel.loaded.change.adviseOnce(project.lifetime, continuationCallback)
    }

    fun sendRequestToFormatSourceFile(document: Document, filePath: String, project: Project) {
        val ideBackend = IdeBackend.getInstance(project)
        val language = CppLanguage.toRdLanguageOrThrow()
        // The range covers the whole document, from offset 0 to its text length.
        val range = TextRange.create(0, document.textLength)
        val request = RdStringRange(document.text, filePath, range.toRdTextRange(), language)

        ideBackend.solution.formatterModel.doFormatText.start(project.lifetime, request).result.adviseOnce(project.lifetime, SourceFileFormatCallback(document))
    }
}
