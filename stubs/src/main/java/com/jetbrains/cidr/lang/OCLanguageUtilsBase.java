// Stand-in for the C/C++ language engine's OCLanguageUtilsBase: whether the C-family support handles a file.
package com.jetbrains.cidr.lang;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public class OCLanguageUtilsBase {
  public static boolean isSupported(@Nullable PsiFile file) {
    return OCLanguageUtils.isSupported(file);
  }
}
