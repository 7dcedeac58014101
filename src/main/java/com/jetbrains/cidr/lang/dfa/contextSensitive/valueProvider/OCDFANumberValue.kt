/*
 * Parses a number value for a declaration of numeric type. The texts "-inf" and "+inf" become
 * infinity markers carrying that type.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.types.OCNumericType

sealed interface OCDFANumberValue : OCDFAValue, Comparable<OCDFANumberValue> {
  companion object {
    fun parseOrNull(declaration: PsiElement, value: String): OCDFANumberValue? {
      val type = getTypeOfVarDeclaration(declaration)
      if (type is OCNumericType) {
        // Other text is tried as an Int before a Double, so "5" stays integral and "5.5" becomes a
        // Double.
        when (value) {
          "-inf" -> return OCDFANegativeInfValue(type)
          "+inf" -> return OCDFAPositiveInfValue(type)
        }
        (value.toIntOrNull() ?: value.toDoubleOrNull())?.let { number ->
          return OCDFAFiniteNumberValue(number)
        }
      }
      // Gives null for a non-numeric type or unparseable text.
      return null
    }
  }
}
