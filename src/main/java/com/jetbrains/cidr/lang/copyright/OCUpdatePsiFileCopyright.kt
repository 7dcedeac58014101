package com.jetbrains.cidr.lang.copyright

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.maddyhome.idea.copyright.CopyrightProfile
import com.maddyhome.idea.copyright.psi.UpdatePsiFileCopyright

class OCUpdatePsiFileCopyright(
    project: Project,
    module: Module,
    file: VirtualFile,
    options: CopyrightProfile
) : UpdatePsiFileCopyright(project, module, file, options) {
    
    override fun accept(): Boolean {
        return OCLanguageUtilsBase.isSupported(file)
    }

    override fun scanFile() {
        var c1: PsiElement?
        var c2: PsiElement?
        val oldRoot: PsiElement = PsiTreeUtil.getDeepestFirst(file)
        c2 = oldRoot
        c1 = c2
        // Skip the leading run of comments and whitespace at the start of the file
        while (c1?.let { it is PsiComment || it is PsiWhiteSpace } ?: false) {
            c1 = getNextSibling(c1)
            c2 = c1
        }
        // c2 is the first leaf that is neither comment nor whitespace, or null if the file holds
        // only those.
        checkComments(oldRoot, c2, true)
    }

    override fun getPreviousSibling(element: PsiElement?): PsiElement? {
        return PsiTreeUtil.prevLeaf(element ?: return null)
    }

    override fun getNextSibling(element: PsiElement?): PsiElement? {
        return PsiTreeUtil.nextLeaf(element ?: return null)
    }
}
