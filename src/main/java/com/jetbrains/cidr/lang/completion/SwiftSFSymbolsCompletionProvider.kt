/*
 * Completes SF Symbol names for the UIImage, NSImage and SwiftUI Image system-name arguments
 * listed in place. Names and icon glyphs come from a bundled text resource that is loaded and
 * checked once, on first access; each symbol index maps to one name line and one two-character
 * slice of the first line. Every name becomes a lookup element whose renderer shows the glyph as
 * type text.
 */
package com.jetbrains.cidr.lang.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupElementRenderer
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.intellij.util.ResourceUtil
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.swift.psi.SwiftString
import org.jetbrains.annotations.NonNls

object SwiftSFSymbolsCompletionProvider : CompletionProvider<CompletionParameters?>() {
  val place: ElementPattern<PsiElement> = stringArg(
    argumentResolvesTo("UIKit.UIImage", "init", "systemName"),
    argumentResolvesTo("AppKit.NSImage", "init", "systemSymbolName"),
    argumentResolvesTo("SwiftUI.Image", "init", "systemName")
  )

  @NonNls
  private const val resource = "SFSymbols.txt"

  // first line holds the icon characters (two chars per icon), the following lines hold the names
  private val file: Array<String> by lazy {
    val lines = SwiftSFSymbolsCompletionProvider::class.java.classLoader.getResourceAsStream(resource)?.use {
      StringUtil.splitByLines(ResourceUtil.loadText(it), true)
    }
    when {
      lines == null -> {
        OCLog.LOG.error("Missing $resource")
        arrayOf()
      }
      // Requires one two-character icon per name line: a 6-character first line needs exactly 3
      // name lines, 4 lines in all; on mismatch or a missing resource the array is empty.
      lines.first().length / 2 != lines.size - 1 -> {
        OCLog.LOG.error("Unicode/name mismatch")
        arrayOf()
      }
      else -> lines
    }
  }

  private val maxTextLength: Int by lazy { file.asSequence().drop(1).map { it.length }.maxOrNull() ?: 0 }

  /**
   * An empty file array gives -1, so the range 0 until -1 in addCompletions is empty and no items
   * are offered.
   */
  private val iconCount: Int get() = file.size - 1

  @NlsSafe
  internal fun icon(index: Int) = file.first().substring(2 * index, 2 * index + 2)

  @NlsSafe
  private fun name(index: Int) = file[index + 1]

  override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
    result.addAllElements(
      (0 until iconCount).map { index ->
        val addQuotes = PsiTreeUtil.getParentOfType(parameters.getPosition(), SwiftString::class.java, true) == null
        val name = name(index).let { if (addQuotes) "\"$it\"" else it }
        return@map LookupElementBuilder.create(name)
          .withPresentableText(name.padEnd(maxTextLength + if (addQuotes) 2 else 0, 0.toChar()))
          .withExpensiveRenderer(object : LookupElementRenderer<LookupElement>() {
            override fun renderElement(element: LookupElement, presentation: LookupElementPresentation) {
              presentation.itemText = name
              presentation.setTypeText(icon(index))
            }
          })
      }
    )
  }
}
