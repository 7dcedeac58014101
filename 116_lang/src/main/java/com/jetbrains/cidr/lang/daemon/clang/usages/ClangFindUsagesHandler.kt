/*
 * Finds usages of a C/C++ element by asking the running clang language service for references at
 * the element's offset. Each reported location becomes a stub PSI element wrapped in a
 * `UsageInfo`. The lookup runs synchronously inside a non-blocking read action, and each usage is
 * passed to the processor. Locations whose file, PSI or document cannot be resolved, or whose
 * offset falls past the end of the document, are dropped.
 */
package com.jetbrains.cidr.lang.daemon.clang.usages

import com.intellij.find.findUsages.FindUsagesHandler
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider

import java.net.URI

class ClangFindUsagesHandler(psiElement: PsiElement) : FindUsagesHandler(psiElement) {
    override fun processElementUsages(
        element: PsiElement,
        processor: Processor<in UsageInfo>,
        options: FindUsagesOptions
    ): Boolean {
        ReadAction.nonBlocking(Runnable {
            // The processor's return value is ignored, so every usage is fed in and the method
            // returns true regardless.
            findUsages(element).forEach { processor.process(it) }
        }).executeSynchronously()
        return true
    }

    companion object {
        /**
         * Matches "operator" followed by at least one non-word character, e.g. "operator+=" but
         * not "operatorX".
         */
        val operatorRegex = Regex("operator\\W+.*")

        fun findClangUsages(element: PsiElement): List<ClangFoundUsage> {
            var offset = element.textOffset
            val text = element.text
            // Operator names are looked up from the start of the element's range
            if (operatorRegex.matches(text)) {
                offset = element.getTextRange().startOffset
            }
            val file = element.containingFile
            val vf = file.virtualFile

            val ls: ClangLanguageService = ClangLanguageServiceProvider.getIfStarted(element.project) ?: return emptyList()

            // The callback's list is captured in a `Ref` and read right after `findUsages`
            // returns, so the result is whatever the callback stored by then.
            val usages = Ref.create<List<ClangFoundUsage>>()
            ls.findUsages(vf, offset) { usages.set(it) }
            return usages.get()
        }

        fun usageAsVirtualPsiElement(presentation: ItemPresentation?, project: Project, u: ClangFoundUsage): PsiElement? {
            if (presentation == null) return null

            // The location is a URI, so only its path part is looked up in the local file system.
            val vf = LocalFileSystem.getInstance()
                .findFileByPath(URI(u.location.uri).path) ?: return null
            if (!vf.isValid) return null
            val psi = PsiManager.getInstance(project).findFile(vf) ?: return null
            val doc = PsiDocumentManager.getInstance(project).getDocument(psi) ?: return null

            val element = ClangVirtualPsiElementStubForUsages(u, psi, doc, presentation.presentableText)
            // A stub whose offset is at or past the document length is discarded rather than
            // shown.
            if (element.textOffset >= doc.textLength) {
                return null
            }

            return element
        }

        fun findUsages(element: PsiElement): Array<UsageInfo> {
            val rawUsages = findClangUsages(element)
            // The cast requires the element to be a `NavigatablePsiElement`; its presentation
            // supplies the text shown for every usage.
            val disp = (element as NavigatablePsiElement).presentation
            return rawUsages
                .mapNotNull {
                    usageAsVirtualPsiElement(disp, element.project, it)
                }
                .map { UsageInfo(it, -1, -1, false) }
                .toTypedArray()
        }
    }
}
