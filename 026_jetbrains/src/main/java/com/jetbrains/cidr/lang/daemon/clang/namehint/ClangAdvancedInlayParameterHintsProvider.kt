/*
 * Turns clangd name hints for a file into parameter-name inlays and function descriptions for the
 * element at a given offset. getNamehints waits for the parsed file's namehints.
 * getHintInfoForElement picks the one function entry that has a hint at the element's start, and
 * both overrides build on it. getHintInfo waits up to 100 ms and returns null on timeout, while
 * getParameterHints waits with no limit.
 */
package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.codeInsight.hints.HintInfo
import com.intellij.codeInsight.hints.InlayInfo
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ThrowableFunction
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse
import com.jetbrains.cidr.lang.psi.OCPsiFile
import com.jetbrains.cidr.util.waitCancelAware
import java.util.concurrent.TimeoutException
import java.util.function.Supplier

class ClangAdvancedInlayParameterHintsProvider : InlayHintsProvider {

  private fun getNamehints(timeoutMs: Long, file: OCPsiFile): List<ClangNamehintInfo> {
    // Runs against the parsed file with timeoutMs passed to waitCancelAware; a null response, a
    // null supplier or a null value from it all end as an empty list.
    return ClangLanguageServiceProvider.getIfStarted(file.project).computeWithParsed(
      file.virtualFile, ThrowableFunction { response: ClangParseResponse? ->
        if (response == null) {
          return@ThrowableFunction emptyList()
        }
        @Suppress("UNCHECKED_CAST")
        val supplier = waitCancelAware(
          response.namehints,
          timeoutMs,
          "clang namehint",
        ) as Supplier<List<ClangNamehintInfo>?>?
        supplier?.get() ?: emptyList()
      },
    )
  }

  private fun getHintInfoForElement(
    element: PsiElement,
    file: OCPsiFile,
    timeoutMs: Long,
  ): ClangNamehintInfo? {
    val project = file.project
    if (!ClangUtils.isClangdOn(project)) {
      return null
    }

    val hints = getNamehints(timeoutMs, file)
    val document = (PsiDocumentManager.getInstance(project)
      .getDocument(file)) ?: return null

    val numLines = document.lineCount
    val elemOffset = element.textOffset
    return hints.singleOrNull { info: ClangNamehintInfo ->
      info.hints
        .filter { it.lineNumber < numLines }
        .map { document.getLineStartOffset(it.lineNumber) + it.columnNumber }
        .any { it == elemOffset }
    }
  }

  override fun getHintInfo(element: PsiElement, file: OCPsiFile): HintInfo? {
    try {
      // A TimeoutException from this 100 ms wait is caught below and gives null, as does a blank
      // function name.
      return getHintInfoForElement(element, file, 100)
        ?.takeIf { it.funcName.isNotBlank() }
        ?.let {
          // Unnamed parameters are shown as "*"
          val paramNames = it.parameters.map { param -> param.name.ifBlank { "*" } }
          ClangFunctionInfo(it.funcName, paramNames)
        }
    } catch (crte: TimeoutException) {
      return null
    }
  }

  override fun getParameterHints(element: PsiElement, file: OCPsiFile): List<InlayInfo> {
    // With no time limit and no timeout handling, this takes the chosen function's hints. Exactly
    // one non-blank hint at the element offset yields one inlay; zero or several give an empty
    // list.
    return getHintInfoForElement(element, file, Long.MAX_VALUE)?.let { hintInfo ->
      PsiDocumentManager.getInstance(element.project)
        .getDocument(file)
        ?.let { document ->
          val offset = element.textOffset
          hintInfo
            .hints.singleOrNull {
              it.lineNumber < document.lineCount &&
                document.getLineStartOffset(it.lineNumber) + it.columnNumber == offset && !it.name.isBlank()
            }
            ?.let { h ->
              listOf(
                InlayInfo(
                  h.name,
                  document.getLineStartOffset(h.lineNumber) + h.columnNumber,
                  false,
                ),
              )
            }
        }
    } ?: emptyList()
  }
}
