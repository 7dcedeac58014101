/*
 * Wraps a PSI file in a no-argument predicate that reports whether it lies in project sources or
 * libraries, re-evaluated on every call.
 */
package com.jetbrains.cidr.radler.clangd

import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.OCFileScopeProvider

class IsInProjectSourcesCheck(private val file: PsiFile) : () -> Boolean {
    override fun invoke(): Boolean {
        return OCFileScopeProvider.isInProjectSourcesOrLibraries(file.project, file.virtualFile)
    }
}
