/*
 * Offers file or directory resource names as completions for Swift string arguments, handing the
 * lookup to an OCFileResourceReference. The allowed extensions come either from a fixed list given
 * at construction or, with the argument-name constructor, from the literal text of a named
 * argument in the enclosing call. addCompletions finds the string or placeholder, asks
 * findExtensions for the extension set, and adds the reference's lookup elements, quoting them
 * only when no string literal encloses the caret.
 */
package com.jetbrains.cidr.lang.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.intellij.util.castSafelyTo
import com.jetbrains.cidr.lang.resolve.references.OCFileResourceReference
import com.jetbrains.swift.psi.SwiftCallExpression
import com.jetbrains.swift.psi.SwiftLiteralExpression
import com.jetbrains.swift.psi.SwiftString
import com.jetbrains.swift.psi.impl.SwiftPsiUtil

class SwiftFileResourceCompletionProvider private constructor(
  private val isDirectory: Boolean,
  private val includeExtension: Boolean,
  @NlsSafe private val extensions: Array<out String>,
  private val extensionArgumentName: String?
) : CompletionProvider<CompletionParameters?>() {
  constructor(isDirectory: Boolean, includeExtension: Boolean, extension: String) : this(isDirectory, includeExtension, arrayOf(extension), null)

  constructor(isDirectory: Boolean, includeExtension: Boolean, @NlsSafe vararg extensions: String) : this(
    isDirectory,
    includeExtension,
    extensions,
    null
  )

  constructor(extensionArgumentName: String) : this(false, false, arrayOf<String>(), extensionArgumentName)

  override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
    val position = parameters.position
    // Prefers a strict SwiftString ancestor of the caret; without one, the caret element is used
    // only if it is a completion placeholder, otherwise nothing is offered.
    val element = PsiTreeUtil.getParentOfType(position, SwiftString::class.java, true)
                  ?: (if (SwiftPsiUtil.isCompletionPlaceholder(parameters.getPosition())) parameters.getPosition() else null)
                  ?: return
    val ext = findExtensions(parameters.getPosition())
    val reference = OCFileResourceReference(element, ext, this.includeExtension, this.isDirectory)
    val quote = if (element is SwiftString) "" else "\"" // quotes are added only outside a string literal
    result.addAllElements(
      reference.getLookupElements(quote, quote)
    )
  }

  private fun findExtensions(position: PsiElement): Set<String>? {
    // Fixed-list mode: the vararg constructor called with no extensions yields an empty set here,
    // not null.
    if (this.extensionArgumentName == null) {
      return extensions.toSet()
    }

    // Takes the nearest enclosing call and the first argument whose label equals
    // extensionArgumentName, accepted only when it is a plain string literal; e.g. with label
    // withExtension and foo(name: "a", withExtension: "png") the result is {"png"}, and any
    // missing step returns null.
    val call = PsiTreeUtil.getParentOfType(position, SwiftCallExpression::class.java, true)
                 ?.argumentList
                 ?.argumentList
                 ?.firstOrNull { it.name == extensionArgumentName }
                 ?.expression
                 ?.castSafelyTo<SwiftLiteralExpression>()
                 ?.string
                 ?.unescapedLiteralText
               ?: return null

    return setOf(call)
  }
}
