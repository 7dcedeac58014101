/*
 * Warns at file level when a non-header file inside the project scope is covered by neither a
 * loaded resolve configuration nor an unloaded resolve context. Invalid files, files without an
 * ID, headers and files outside the project get no warning. So does any file that has at least one
 * configuration or context.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope
import com.jetbrains.cidr.lang.workspace.OCUnloadedResolveContextsManager
import com.jetbrains.cidr.lang.workspace.OCWorkspace

class OCAppCodeMissingTargetMembershipHighlighter : FileWideHighlighter {
    override fun annotate(project: Project, file: PsiFile, progress: ProgressIndicator): HighlightInfo? {
        val virtualFile = file.virtualFile
        if (!virtualFile.isValid
            || virtualFile !is VirtualFileWithId
            || OCFileTypeHelpers.isHeaderFile(virtualFile.getName())
            || !OCSearchScope.isInProject(project, virtualFile)
        ) {
            return null
        }


        val configurationsForFile = OCWorkspace.getInstance(project).getConfigurationsForFile(virtualFile)
        // Both lists must be empty, so a file that has only unloaded contexts is not flagged here.
        if(configurationsForFile.isEmpty() && (OCUnloadedResolveContextsManager.getAllUnloadedContextsForFile(project, virtualFile).isEmpty()) ) {
             // The warning covers the whole file's text range and is marked as a file-level
             // annotation rather than an inline one.
             return HighlightInfo.newHighlightInfo(HighlightInfoType.WARNING)
                 .range(file.textRange)
                 .fileLevelAnnotation()
                 .description(OCBundle.message("inspections.fileChecks.outOfProject"))
                 .create()
        }

        return null
    }
}
