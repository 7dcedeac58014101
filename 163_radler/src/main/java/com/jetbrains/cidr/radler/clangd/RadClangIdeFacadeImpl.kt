/*
 * Supplies clangd with a file's resolve configuration and language kind, and answers resolve-info
 * requests for the file's root file rather than the file itself. getResolveInfoForFile passes the
 * file through getRootFile before delegating to the base facade. getRootFile asks the backend C++
 * editor context for a root file id, either via an open text editor's text control or via the
 * file's project model entity. findVirtualFileFromId turns that id back into a virtual file. Any
 * broken link in this chain falls back to the original file, logging a warning where an entity or
 * file is missing.
 */
package com.jetbrains.cidr.radler.clangd

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacadeImpl
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorBase
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.radler.projectmodel.RadResolveConfigurationProvider
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rider.model.cppEditorContext
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.projectView.workspace.getFile
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import com.jetbrains.rider.projectView.workspace.getProjectModelEntity
import java.util.concurrent.CompletableFuture

open class RadClangIdeFacadeImpl(descriptor: String) : ClangIdeFacadeImpl(descriptor) {
    companion object {
        private val LOG = logger<RadClangIdeFacadeImpl>()
    }

    override fun getResolveConfigurationAndKindForFile(
        project: Project,
        vf: VirtualFile
    ): Pair<OCResolveConfiguration?, OCLanguageKind?> {
        // Without a PSI file both halves of the pair are null, and no configuration lookup is
        // attempted.
        val file = PsiManager.getInstance(project).findFile(vf) ?: return Pair(null, null)
        val config = RadResolveConfigurationProvider.Util.getResolveConfigurationOrFallback(project, vf)
        val kind = OCLanguageKindCalculatorBase.tryPsiFile(file)

        return Pair(config, kind)
    }

    override fun getResolveInfoForFile(project: Project, vf: VirtualFile): CompletableFuture<ClangUtils.ResolveInfo>? {
        // The base facade sees the root file picked by getRootFile, which is vf itself whenever no
        // root can be determined.
        return super.getResolveInfoForFile(project, getRootFile(project, vf))
    }

    private fun getRootFile(project: Project, vf: VirtualFile): VirtualFile {
        // Only the first text editor among all editors open for vf is consulted; with none, the
        // project model path below is taken.
        val textEditor = FileEditorManager.getInstance(project).getAllEditors(vf).filterIsInstance<TextEditor>().firstOrNull()
        if (textEditor == null) {
            // The first project model entity for vf supplies the id sent to the backend's
            // getRootFileId call.
            val sourceFileId = WorkspaceModel.getInstance(project).getProjectModelEntities(vf, project).firstOrNull()?.getId(project)
            if (sourceFileId == null) {
                LOG.warn("Can't find project model entity for " + StringUtil.wrapWithDoubleQuote(vf.path));
                return vf
            }
            val rootId = project.solution.cppEditorContext.getRootFileId.callWithCancellation(sourceFileId)
            return findVirtualFileFromId(rootId, project) ?: vf
        }
        val textControlId = textEditor.editor.getTextControlId() ?: return vf
        // The backend's editorToRoot map is keyed by text control id; an editor without an entry
        // keeps vf.
        val cppFileContext = project.solution.cppEditorContext.editorToRoot.get(textControlId) ?: return vf;
        return findVirtualFileFromId(cppFileContext.rootFileId, project) ?: vf
    }

    private fun findVirtualFileFromId(id: Int, project: Project): VirtualFile? {
        val entityFile =
            WorkspaceModel.getInstance(project).getProjectModelEntity(id)?.getFile()
        if (entityFile == null) {
            LOG.warn("Can't find project model entity for id - $id")
            return null
        }
        // Passing true lets the VFS refresh when the file exists on disk but is not yet known to
        // it.
        val file = VfsUtil.findFileByIoFile(entityFile, true)
        if (file == null) {
            LOG.warn("Virtual file for " + StringUtil.wrapWithDoubleQuote(entityFile.path) + " is not found")
            return null
        }
        return file
    }
}
