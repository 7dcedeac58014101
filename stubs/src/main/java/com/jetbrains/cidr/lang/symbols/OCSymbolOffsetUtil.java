// Stand-in for the C/C++ language engine's OCSymbolOffsetUtil: a complex offset keeps the text offset in its high 32 bits.
package com.jetbrains.cidr.lang.symbols;

public final class OCSymbolOffsetUtil {
  public static int getTextOffset(long complexOffset) {
    return (int)(complexOffset >> 32);
  }

  /** The offset inside the top macro substitution the element comes from, kept in the low 32 bits; 0 outside macros. */
  public static int getOffsetInTopMacroSubstitution(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCElement element) {
    return (int)element.getComplexOffset();
  }

  public static long getComplexOffset(@org.jetbrains.annotations.NotNull com.intellij.psi.PsiElement element) {
    return ((long)element.getTextOffset()) << 32;
  }
}
