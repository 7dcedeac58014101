/*
 * Shows clangd inlay hints as parameter-name inlays and offers no hint info. getParameterHints
 * fetches every hint for the file through getInlayHints. It keeps those with a start position and
 * turns the single one at the element's offset into one inlay.
 */
package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.codeInsight.hints.HintInfo
import com.intellij.codeInsight.hints.InlayInfo
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultConsumer
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint
import com.jetbrains.cidr.lang.psi.OCPsiFile

class ClangBasicInlayParameterHintsProvider : InlayHintsProvider {

  override fun getParameterHints(element: PsiElement, file: OCPsiFile): List<InlayInfo> {
    val document = PsiDocumentManager.getInstance(element.project)
      .getDocument(file) ?: return emptyList()

    val hints = getInlayHints(Long.MAX_VALUE, file)
    val offset = element.textOffset
    return hints
      .filter { it.range?.start != null }
      .singleOrNull {
        // The offset is the line start plus the character; no match, or more than one, gives an
        // empty list.
        document.getLineStartOffset(it.range!!.start!!.line) + it.range!!.start!!.character == offset
      }
      ?.let {
        listOf(
          InlayInfo(
            it.label!!.stripTrailing().removeSuffix(":"),
            document.getLineStartOffset(it.range!!.start!!.line) + it.range!!.start!!.character,
            false,
          ),
        )
      } ?: emptyList()
  }

  override fun getHintInfo(element: PsiElement, file: OCPsiFile): HintInfo? {
    return null
  }

  private fun getInlayHints(timeoutMs: Long, file: OCPsiFile): List<ClangdInlayHint> {
    return with(ClangLanguageServiceProvider.getIfStarted(file.project)) {
      with(Ref.create<List<ClangdInlayHint>>()) {
        getInlayHints(file.virtualFile, ClangResultConsumer {
          // The consumer stores the waited result in the Ref, which is read after getInlayHints
          // returns; a null stored value becomes an empty list.
          this.set(it.waitForResult(timeoutMs))
        })
        this.get()
      }
    } ?: emptyList()
  }
}
