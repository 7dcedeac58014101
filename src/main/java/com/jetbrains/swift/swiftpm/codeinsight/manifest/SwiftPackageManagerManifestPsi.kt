/*
 * Finds target and product names in a Swift package manifest's PSI tree. A name comes from the
 * first argument of a call in a targets or products array. The array helpers list or search those
 * calls through the single-call lookups. findTargetsArray climbs from any element to its outermost
 * argument to reach the "targets" array. findProductsArray starts from the file's first
 * initializer.
 */
package com.jetbrains.swift.swiftpm.codeinsight.manifest

import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.swift.psi.SwiftArgument
import com.jetbrains.swift.psi.SwiftArgumentListItem
import com.jetbrains.swift.psi.SwiftArrayDictionaryExpression
import com.jetbrains.swift.psi.SwiftCallExpression
import com.jetbrains.swift.psi.SwiftInitializer
import com.jetbrains.swift.psi.SwiftParenthesizedArgumentList

internal object SwiftPackageManagerManifestPsi {

  fun findNameElement(targetOrProductCall: SwiftCallExpression): PsiElement? {
    // Takes the last child of the first argument in the call's trailing parenthesized list; any
    // other shape gives null.
    return ((targetOrProductCall.children.lastOrNull() as? SwiftParenthesizedArgumentList)
      ?.children?.firstOrNull() as? SwiftArgument)
    ?.lastChild
  }

  fun findName(targetOrProductCall: SwiftCallExpression): String? {
    // The result is the text in the element's manipulator value range, such as a string literal
    // without its quotes.
    return findNameElement(targetOrProductCall)
      ?.let { ElementManipulators.getValueText(it) }
  }

  fun findNames(targetsOrProductsArray: SwiftArrayDictionaryExpression): List<String> {
    return targetsOrProductsArray.arrayItems
      .filterIsInstance<SwiftCallExpression>()
      .mapNotNull { findName(it) }
  }

  fun findNameElement(name: String, targetsOrProductsArray: SwiftArrayDictionaryExpression): PsiElement? {
    return targetsOrProductsArray.arrayItems
      .filterIsInstance<SwiftCallExpression>()
      .firstOrNull { findName(it) == name }
      ?.let { findNameElement(it) }
  }

  fun findTargetsArray(element: PsiElement): SwiftArrayDictionaryExpression? {
    val argument = PsiTreeUtil.getTopmostParentOfType(element, SwiftArgument::class.java)
    val targetsArgument = when (argument?.name) {
      "targets" -> argument
      // inside "products": look for the "targets" argument among the following siblings
      "products" -> generateSequence(argument as PsiElement?) { it.nextSibling }
        .find { (it as? PsiNamedElement)?.name == "targets" }
      else -> null
    }
    return targetsArgument?.lastChild as? SwiftArrayDictionaryExpression
  }

  fun findProductsArray(file: PsiFile): SwiftArrayDictionaryExpression? {
    // Only the first initializer in the file is examined.
    return PsiTreeUtil.findChildOfType(file, SwiftInitializer::class.java)
      ?.expression
      ?.let { it as? SwiftCallExpression }
      ?.argumentList
      ?.argumentList
      ?.find { it.name == "products" }
      ?.lastChild
      ?.let { it as? SwiftArrayDictionaryExpression }
  }
}
