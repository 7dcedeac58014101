/*
 * Null pointer, held as a singleton finite number zero that also counts as memory.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.types.OCPointerType

object OCDFANullptr : OCDFAFiniteNumberValue(0), OCDFAMemoryValue {

  override val representation: String = "nullptr"

  /**
   * Yields this object only for the text "0" on a pointer-typed declaration, and null for anything
   * else.
   */
  fun parseOrNull(declaration: PsiElement, value: String): OCDFANullptr? {
    if (value == "0") {
      getTypeOfVarDeclaration(declaration)?.let { type ->
        if (type is OCPointerType) {
          return this
        }
      }
    }
    return null
  }
}
