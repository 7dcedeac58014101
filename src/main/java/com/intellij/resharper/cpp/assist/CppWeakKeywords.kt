/*
 * Turns C++ keyword token types, given as a TokenSet or listed one by one, into a hash set of
 * their text forms.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.resharper.cpp.lexer.CppKeywordTokenNodeType

fun TokenSet.toWeakKeywords(): HashSet<CharSequence> {
  return toWeakKeywords(*this.types)
}

fun toWeakKeywords(vararg element: IElementType): HashSet<CharSequence> {
  // Each element must be a CppKeywordTokenNodeType or the cast throws; repeated texts end up as
  // one set entry.
  return element.map { (it as CppKeywordTokenNodeType).tokenRepresentation }.toHashSet()
}
