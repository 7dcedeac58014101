/*
 * Decides whether a file is served via clangd: it needs a virtual file, clangd enabled for the
 * project, and must fail the fast project-file check.
 */
package com.jetbrains.cidr.radler.clangd

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.OCFileWideHighlighter
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils

fun PsiFile?.shouldSupportViaClangd(): Boolean {
    // A null receiver yields false, so callers may pass nullable PSI files directly.
    if (this == null) return false
    val project = project
    val vf = viewProvider.virtualFile
    return shouldSupportViaClangd(project, vf)
}

fun shouldSupportViaClangd(project: Project, vf: VirtualFile?): Boolean {
    return (vf != null
            && ClangUtils.isClangdOn(project)
            && !OCFileWideHighlighter.isProjectFileFast(vf))
}
