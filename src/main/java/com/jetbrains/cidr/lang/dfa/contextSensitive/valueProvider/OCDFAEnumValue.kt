/*
 * Models an enum constant recovered from a numeric value. parseOrNull reads the text as an Int,
 * checks that the declaration's type is an enum struct, and looks up the field holding that
 * number.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.dfa.contextSensitive.OCDFAUtils
import com.jetbrains.cidr.lang.types.OCStructType

class OCDFAEnumValue(val name: String, val value: Int) : OCDFAValue {
  companion object {
    fun parseOrNull(declaration: PsiElement, value: String, file: PsiFile): OCDFAEnumValue? {
      value.toIntOrNull()?.let { number ->
        getTypeOfVarDeclaration(declaration).let { type ->
          if (type is OCStructType && type.isEnum) {
            // If no field has this number, the result is null.
            return OCDFAUtils.getEnumField(type, number, file)?.let { field -> OCDFAEnumValue(field.name, number) }
          }
        }
      }
      return null
    }
  }

  /**
   * For example, name RED with value 10 prints as "RED(0xa)", and a negative value prints in two's
   * complement, so -1 gives "ffffffff".
   */
  override val representation: String = "$name(0x${Integer.toHexString(value)})"
}
