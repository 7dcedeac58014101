/*
 * Holds, unchanged after construction, what OCHeaderGuardUtil.findHeaderGuard finds at the top of
 * a header. That is the guard macro's name, the #ifndef element and the #define element.
 * findHeaderGuard builds one only after the macro names in both directives agree.
 */
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCDefineDirective;

import org.jetbrains.annotations.NotNull;

/**
 * The include guard of a header: the guard macro's name, the opening #ifndef and the #define
 * right after it.
 */
public final class OCHeaderGuardInfo {
  /**
   * The macro name captured from the #ifndef text; for "#ifndef LIB_LIBRARY_H" it is
   * "LIB_LIBRARY_H".
   */
  @NotNull private final String myHeaderGuardName;
  @NotNull private final PsiElement myBeginIfndefDirective;
  @NotNull private final OCDefineDirective myDefineDirective;

  public OCHeaderGuardInfo(@NotNull String headerGuardName,
                           @NotNull PsiElement beginIfndefDirective,
                           @NotNull OCDefineDirective defineDirective) {
    myHeaderGuardName = headerGuardName;
    myBeginIfndefDirective = beginIfndefDirective;
    myDefineDirective = defineDirective;
  }

  @NotNull
  public String getHeaderGuardName() {
    return myHeaderGuardName;
  }

  @NotNull
  public PsiElement getBeginIfndefDirective() {
    return myBeginIfndefDirective;
  }

  @NotNull
  public OCDefineDirective getDefineDirective() {
    return myDefineDirective;
  }
}
