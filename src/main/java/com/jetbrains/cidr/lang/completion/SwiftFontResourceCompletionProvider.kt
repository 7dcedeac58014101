/*
 * Completes font names for string arguments of the AppKit, UIKit and SwiftUI font initializers
 * listed in place, using the fonts OCFontManager reports for the SDK of the active configuration.
 * Each name becomes one lookup element, wrapped in quotes when the caret is not inside a string
 * literal.
 */
package com.jetbrains.cidr.lang.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.cidr.fonts.OCFontManager
import com.jetbrains.cidr.lang.AppleSdkDetector
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil
import com.jetbrains.swift.psi.SwiftString

object SwiftFontResourceCompletionProvider : CompletionProvider<CompletionParameters?>() {
  val place: ElementPattern<PsiElement> = stringArg(
    argumentResolvesTo("AppKit.NSFont", "init", "name"),
    argumentResolvesTo("AppKit.NSFontDescriptor", "init", "name"),
    argumentResolvesTo("UIKit.UIFont", "init", "name"),
    argumentResolvesTo("UIKit.UIFontDescriptor", "init", "name"),
    argumentResolvesTo("SwiftUI.Font", "custom", null)
  )

  override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
    // Each prerequisite (original position, font manager, SDK resolved from the active
    // configuration, its font list) ends completion with no items when unavailable.
    val originalPosition = parameters.originalPosition ?: return
    val service = OCFontManager.getInstance() ?: return
    val sdk = AppleSdkDetector.getInstance().getSdk(OCInclusionContextUtil.getActiveConfiguration(originalPosition)) ?: return
    val fonts = service.getFonts(sdk) ?: return
    // Strict ancestor search: true means the caret is outside any Swift string, so each name gets
    // quotes.
    val addQuotes = PsiTreeUtil.getParentOfType(parameters.getPosition(), SwiftString::class.java, true) == null
    result.addAllElements(
      fonts.names.map { LookupElementBuilder.create(if (addQuotes) "\"$it\"" else it) }
    )
  }
}
