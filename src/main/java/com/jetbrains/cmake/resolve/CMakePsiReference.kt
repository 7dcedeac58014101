/*
 * Base class for CMake references that may resolve to several elements. Subclasses supply uncached
 * resolution and completion items. This class routes multiResolve through the project ResolveCache
 * and builds resolve and getVariants on top of it.
 */
package com.jetbrains.cmake.resolve

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.ResolveResult
import com.intellij.psi.impl.source.resolve.ResolveCache

abstract class CMakePsiReference<T : PsiElement>(element: T, rangeInElement: TextRange) : PsiReferenceBase<T>(element, rangeInElement), PsiPolyVariantReference {

  abstract fun getCompletionItem(resolvedItem: ResolveResult): LookupElement?

  abstract fun multiResolveWithoutCaching(matchText: Boolean = true): Array<ResolveResult>

  private val useCache = true

  abstract fun getResolveTextToFind(): String

  override fun resolve(): PsiElement? {
    val resolvedResults = multiResolve(false)
    // An element is returned only when there is exactly one result; no match, or several, gives
    // null.
    return resolvedResults.singleOrNull()?.element
  }

  /**
   * Completion skips the cache and resolves with matchText false, then keeps only results that
   * produce a lookup element.
   */
  override fun getVariants(): Array<Any> = multiResolveWithoutCaching(false).mapNotNull { elem -> getCompletionItem(elem) }.toTypedArray()

  override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> {
    return if (useCache) {
      val cache = ResolveCache.getInstance(element.project)
      // The cached resolver ignores incompleteCode and always uses the default matchText of true.
      cache.resolveWithCaching(this, { pr, _ -> pr.multiResolveWithoutCaching() }, false, incompleteCode)
    }
    else {
      multiResolveWithoutCaching()
    }
  }
}
