/*
 * Builds quick documentation for C-family code from clangd hover data, plus a value computed by
 * data-flow analysis that arrives later. The synchronous hover text is assembled first, and where
 * a value is still wanted it carries a marker string. The asynchronous flow runs only when that
 * marker is present in the base document. It first shows a gray "computing" note in its place,
 * then swaps in the analysed value or removes the marker. The marker string is the only state
 * shared between the two paths.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.documentation

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.elementType
import com.intellij.refactoring.suggested.startOffset
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo
import com.jetbrains.cidr.lang.dfa.OCSourceGliderService
import com.jetbrains.cidr.lang.dfa.quickdoc.service.OCDFAAnnotatedAggregationValue
import com.jetbrains.cidr.lang.dfa.quickdoc.service.OCDfaQuickDocService
import com.jetbrains.cidr.lang.dfa.quickdoc.valueProvider.OCDFAAnythingValue
import com.jetbrains.cidr.lang.dfa.quickdoc.valueProvider.OCDFARangeValue
import com.jetbrains.cidr.lang.dfa.quickdoc.valueProvider.OCDFASetOfValues
import com.jetbrains.cidr.lang.dfa.quickdoc.valueProvider.OCDFASingleValue
import com.jetbrains.cidr.lang.dfa.quickdoc.valueProvider.representation.aggregation.OCDFAAggregationValueRepresentationForQuickDoc
import com.jetbrains.cidr.lang.documentation.CidrDocumentationProvider
import com.jetbrains.cidr.lang.parser.OCPunctuatorElementType
import com.jetbrains.cidr.lang.psi.OCPsiFile

import java.util.concurrent.CancellationException

import kotlin.Pair

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.jetbrains.annotations.Nls

class ClangDocumentationProvider : CidrDocumentationProvider() {
  companion object {
    private val LOG: Logger = Logger.getInstance(ClangDocumentationProvider::class.java)
  }

  /**
   * The marker is an HTML comment, so if any text still contains it, the browser renders nothing
   * for it. Every path that finishes a document must replace it.
   */
  @Nls
  private val VALUE_INFO_PLACEHOLDER = "<!--VALUE_INFO_PLACEHOLDER-->" // replaced with the value info or removed before presentation

  /**
   * Works only when clangd is on for the project. Otherwise it returns null and no hover section
   * is produced.
   */
  override fun getEvaluatedExpressionInfo(element: PsiElement): String? {
    val project = element.project
    if (!ClangUtils.isClangdOn(project)) return null

    val virtualFile = element.containingFile.virtualFile ?: return null
    val hoverInfoRef = Ref.create<ClionHoverInfo>()
    val provider = ClangLanguageServiceProvider.getIfStarted(project)

    // If the language service has not started, nothing is stored in the ref. The ref is read right
    // after the call, so a missing value reaches formatHoverInfo as null.
    provider?.getHoverInfo(virtualFile, element.textOffset) { info ->
      hoverInfoRef.set(info.waitForResult())
    }
    return formatHoverInfo(hoverInfoRef.get())
  }

  /**
   * Returns null, meaning no asynchronous update, when data-flow quick doc is off or the base text
   * has no marker to fill.
   */
  override fun getAsyncDocumentationFlow(baseDoc: String, element: PsiElement, originalElement: PsiElement?): Flow<String>? {
    if (!OCSourceGliderService.isDfaQuickDocEnabled() || !baseDoc.contains(VALUE_INFO_PLACEHOLDER)) {
      return null
    }

    return flow {
      // The first emission puts the gray note in the marker's place, so the user sees progress
      // before the analysis finishes.
      emit(baseDoc.substituteValueInfo(formatComputingValueMsg()))

      try {
        // Element lookup and range adjustment read PSI, so they run inside a read action. The
        // original element is preferred when it can be resolved from an OC file.
        val (file, adjustedRange) = ReadAction.compute<Pair<PsiFile, TextRange>, RuntimeException> {
          val targetElem = OCPsiFile.tryGetElementFromOCFile(originalElement) ?: element

          (targetElem.containingFile to getAdjustedTextRange(targetElem))
        }

        val result: OCDFAAnnotatedAggregationValue? = service<OCDfaQuickDocService>().computeResultForCurrentTimestamp(adjustedRange, file)

        emit(getQuickDocUpdate(result, baseDoc))
      }
      catch (e: CancellationException) {
        emit(makeDocWithoutValue(baseDoc))
        throw e
      }
    }
  }

  /**
   * Shows the value only when it is neither null nor an anything value. Both of those cases just
   * remove the marker.
   */
  private fun getQuickDocUpdate(result: OCDFAAnnotatedAggregationValue?, baseDoc: String) =
      if (result == null) {
        LOG.debug("Value is not computed")
        makeDocWithoutValue(baseDoc)
      }
      else if (result.value !is OCDFAAnythingValue) {
        baseDoc.substituteValueInfo(formatDfaValue(result))
      }
      else {
        LOG.debug("Value is OCDFAAnythingValue, not show")
        makeDocWithoutValue(baseDoc)
      }

  private fun makeDocWithoutValue(baseDoc: String) =
    baseDoc.substituteValueInfo("")

  private fun formatComputingValueMsg(): String {
    val color = ColorUtil.toHtmlColor(JBColor.GRAY)
    return HtmlChunk.text(OCBundle.message("qdoc.computing.result.message"))
      .wrapWith(HtmlChunk.font(color))
      .toString()
  }

  /**
   * String.replace substitutes every occurrence of the marker, not only the first.
   */
  private fun String.substituteValueInfo(valueInfo: String): String = this.replace(VALUE_INFO_PLACEHOLDER, valueInfo)

  private fun getAdjustedTextRange(targetElem: PsiElement): TextRange {
    val file = targetElem.containingFile
    val virtualFile = targetElem.containingFile.virtualFile
    // For punctuation, whitespace or comments, the search starts one offset before the element.
    // For example, with ';' at offset 5 in "count;", the search starts at offset 4. The element's
    // own range is used when no identifier is found.
    return if (targetElem.elementType is OCPunctuatorElementType || targetElem is PsiWhiteSpace || targetElem is PsiComment) {
      // Look up the identifier that ends right before the element
      val text: String =
        if (virtualFile != null) FileDocumentManager.getInstance().getDocument(virtualFile)?.text ?: file.text
        else file.text
      ClangUtils.findIdentifierRange(text, targetElem.startOffset - 1)
      ?: targetElem.textRange
    }
    else targetElem.textRange
  }

  private fun formatDfaValue(value: OCDFAAnnotatedAggregationValue): String =
    buildString {
      // The header depends on the kind of value: single and anything values share one, while
      // ranges and sets get their own. The result reads as a bold header, then " = ", then the
      // value.
      val header = when (value.value) {
        OCDFAAnythingValue, is OCDFASingleValue -> OCBundle.message("qdoc.value")
        is OCDFARangeValue -> OCBundle.message("qdoc.value.range")
        is OCDFASetOfValues -> OCBundle.message("qdoc.possible.values")
      }

      append(HtmlChunk.text(header).bold())
      append(" = ")
      append(value.value.getRepresentation(OCDFAAggregationValueRepresentationForQuickDoc))
    }

  private fun formatHoverInfo(hoverInfo: ClionHoverInfo?): String {
    // When no hover info is available, the result is just the marker, which the asynchronous flow
    // can fill in later.
    if (hoverInfo == null) {
      return VALUE_INFO_PLACEHOLDER
    }

    val builder = StringBuilder()

    val value = hoverInfo.value
    // A value supplied by the hover data wins, and no marker is added. In that case the
    // asynchronous flow finds no marker and returns null.
    if (value != null) {
      addValueFromHover(builder, value)
    }
    else if (OCSourceGliderService.isDfaQuickDocEnabled()) {
      builder.append(VALUE_INFO_PLACEHOLDER)
    }

    addOffset(builder, hoverInfo)
    addSizeAndPadding(builder, hoverInfo)
    addMoveCopyability(builder, hoverInfo)
    return builder.toString()
  }

}
