/*
 * Caches aggregated values on a PsiFile as user data, stamped with the clang service's PSI
 * modification counter at store time. A load returns a value only while that counter is unchanged,
 * so any later modification makes the stored results unreadable without removing them.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider

class OCDfaResultProviderImpl : OCDfaResultProvider {

    private class DFAResultInfo(val stamp: Long, val result: Map<TextRange, OCDFAAggregationValue>)

    private val POINTS_TO_INFO: Key<DFAResultInfo> = Key.create("POINTS_TO_INFO")

    override fun storeValues(values: Map<TextRange, OCDFAAggregationValue>, file: PsiFile) {
        val project = file.project
        val stamp = getModificationStamp(project)
        file.putUserData(POINTS_TO_INFO, DFAResultInfo(stamp, values))
    }

    override fun loadValues(range: TextRange, file: PsiFile): OCDFAAggregationValue? {
        return file.getUserData(POINTS_TO_INFO)?.let {
            val project = file.project
            val currentModificationStamp = getModificationStamp(project)
            // A stale stamp yields null rather than outdated ranges. The entry stays on the file
            // until the next store overwrites it.
            if (it.stamp == currentModificationStamp) {
                return it.result[range]
            }
            return null
        }
    }

    /**
     * A null counter becomes 0, so when no counter is available, stores and loads both see 0 and
     * compare as equal.
     */
    private fun getModificationStamp(project: Project): Long {
        val clangService: ClangLanguageService = ClangLanguageServiceProvider.getIfStarted(project)
        return clangService.clangIdeFacade.getPsiModificationCounter(project) ?: 0
    }
}
