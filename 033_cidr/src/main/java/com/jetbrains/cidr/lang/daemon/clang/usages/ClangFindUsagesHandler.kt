/*
 * Finds usages of a symbol through the Clang language service and hands them to the IDE's Find
 * Usages machinery. processElementUsages runs findUsages in a read action, and findUsages asks the
 * service for locations at the element's offset. Each location becomes a stub PSI element over the
 * target file's document, wrapped in a UsageInfo. Locations whose file, PSI or document can't be
 * resolved, or whose end lies past the document, are dropped, and no usages come back when the
 * service isn't started or the lookup fails.
 */
package com.jetbrains.cidr.lang.daemon.clang.usages

import com.intellij.execution.ExecutionException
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
import com.jetbrains.cidr.CidrLogService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import java.net.URI

class ClangFindUsagesHandler(psiElement: PsiElement) : FindUsagesHandler(psiElement) {
  companion object {
    /**
     * Matches "operator" followed by at least one non-word character, e.g. operator== or
     * operator(), but not operatorX.
     */
    private val operatorRegex = Regex("""operator\W+.*""")

    fun findUsages(element: PsiElement): Array<UsageInfo> {
      val usages = findClangUsages(element)
      val project = element.project
      // The cast throws if the element is not a NavigatablePsiElement; its presentable text goes
      // into every resulting stub.
      val presentation = (element as NavigatablePsiElement).presentation
      val result = usages
        .mapNotNull { usageAsVirtualPsiElement(presentation, project, it) }
        .map { UsageInfo(it, -1, -1, false) }
      return result.toTypedArray()
    }

    private fun findClangUsages(element: PsiElement): List<ClangFoundUsage> {
      var offset = element.textOffset
      // Operators are looked up from the start of the element's range
      if (element.text?.matches(operatorRegex) == true) {
        offset = element.textRange.startOffset
      }
      val vFile = element.containingFile.virtualFile
      // If the service isn't started, the search returns nothing instead of waiting for it.
      val service = ClangLanguageServiceProvider.getIfStarted(element.project) ?: return emptyList()
      val usages = Ref.create<List<ClangFoundUsage>>()
      // The Ref is read as soon as findUsages returns, so only a list the callback set by then is
      // returned; an unset Ref, a null result or a logged ExecutionException all give an empty
      // list.
      service.findUsages(vFile, offset) { clangResult ->
        try {
          val list = clangResult.waitForResult() ?: emptyList<ClangFoundUsage>()
          usages.set(list)
        }
        catch (e: ExecutionException) {
          CidrLogService.LOG.warn(e)
        }
      }
      return usages.get() ?: emptyList()
    }

    private fun usageAsVirtualPsiElement(presentation: ItemPresentation?, project: Project, u: ClangFoundUsage): PsiElement? {
      if (presentation == null) return null
      // The LSP URI is turned into a local path, and an unknown or invalid file drops the usage.
      val virtualFile = LocalFileSystem.getInstance().findFileByPath(URI(u.location.uri).path) ?: return null
      if (!virtualFile.isValid) return null
      val psiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: return null
      val document = PsiDocumentManager.getInstance(project).getDocument(psiFile) ?: return null
      // Keeps the usage only if its end line exists and its end position falls strictly before the
      // text end; e.g. with textLength 200 and the end line starting at 190, character 12 gives
      // 202, so it is dropped.
      if (u.location.range.end.line < document.lineCount &&
          document.getLineStartOffset(u.location.range.end.line) + u.location.range.end.character < document.textLength) {
        return ClangVirtualPsiElementStubForUsages(u, psiFile, document, presentation.presentableText)
      }
      return null
    }

  }

  override fun processElementUsages(element: PsiElement, processor: Processor<in UsageInfo>, options: FindUsagesOptions): Boolean {
    // The search runs in a non-blocking read action that is awaited on the calling thread, and the
    // method returns true whatever the processor returns.
    ReadAction.nonBlocking {
      findUsages(element).forEach { processor.process(it) }
    }.executeSynchronously()
    return true
  }

}
