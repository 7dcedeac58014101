/*
 * Builds PSI patterns that find a completion position inside a string argument of a particular
 * Swift call. argumentResolvesTo matches a SwiftArgument by its label and requires the call two
 * levels up to resolve to a callable with a given name in a type with a given qualified name.
 * stringArg wraps such argument patterns so that the position matches either directly under the
 * argument or inside a string literal passed as that argument.
 */
package com.jetbrains.cidr.lang.completion

import com.intellij.openapi.util.NlsSafe
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns.psiElement
import com.intellij.patterns.PsiElementPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import com.jetbrains.swift.codeinsight.resolve.SwiftSymbolResult
import com.jetbrains.swift.psi.SwiftArgument
import com.jetbrains.swift.psi.SwiftCallExpression
import com.jetbrains.swift.psi.SwiftLiteralExpression
import com.jetbrains.swift.psi.SwiftReferenceExpression
import com.jetbrains.swift.psi.SwiftString
import com.jetbrains.swift.symbols.SwiftCallableSymbol

/**
 * The first branch is for text typed with no quotes: the element's grandparent is the argument.
 * The second is for text inside quotes: element, then SwiftString, then SwiftLiteralExpression,
 * then the argument. Either branch succeeds if any one capture matches.
 */
fun stringArg(vararg capture: ElementPattern<SwiftArgument>): ElementPattern<PsiElement> {
  return StandardPatterns.or(
    // no quotes
    psiElement()
      .withSuperParent(2, StandardPatterns.or(*capture)),
    // inside a string literal
    psiElement()
      .withParent(SwiftString::class.java)
      .withSuperParent(2, SwiftLiteralExpression::class.java)
      .withSuperParent(3, StandardPatterns.or(*capture))
  )
}

fun argumentResolvesTo(
  @NlsSafe className: String,
  @NlsSafe symbolName: String,
  @NlsSafe argumentName: String?
): PsiElementPattern.Capture<SwiftArgument> =
  psiElement(
    SwiftArgument::class.java
  ).with(object : PatternCondition<SwiftArgument>("argument=$argumentName") {
    override fun accepts(argument: SwiftArgument, context: ProcessingContext?): Boolean {
      // A null argumentName matches only an argument whose name is null; a non-null one needs an
      // exact label match.
      return argument.name == argumentName
    }
  }).withSuperParent(
    2,
    psiElement(
      SwiftCallExpression::class.java
    ).with(object : PatternCondition<SwiftCallExpression>("$className.$symbolName") {
      override fun accepts(element: SwiftCallExpression, context: ProcessingContext?): Boolean {
        // A call with no invoked expression never matches.
        val invokedExpression = element.invokedExpression ?: return false
        // initializer calls are not matched by the invoked expression's name
        if (symbolName != "init") {
          // This name check runs before resolving, so a call such as foo.path(...) is kept only
          // when the reference is named exactly symbolName.
          if (invokedExpression !is SwiftReferenceExpression
              || invokedExpression.name != symbolName) {
            return false
          }
        }
        // Accepts the call if any resolve result is a callable symbol with that name whose
        // containing type has qualified name className, e.g. "Foundation.Bundle"; a null
        // containing type fails the == true test.
        return element.doMultiResolve(true).any { result: SwiftSymbolResult<*> ->
          val symbol = result.symbol
          symbol is SwiftCallableSymbol
          && symbolName == symbol.name
          && symbol.containingTypeSymbol?.hasQualifiedName(className) == true
        }
      }
    }))
