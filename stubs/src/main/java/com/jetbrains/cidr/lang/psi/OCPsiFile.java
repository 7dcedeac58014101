// Stand-in for the C/C++ language engine's OCPsiFile: a C-family PSI file with the language kind it is parsed as.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.OCLanguageKind;
import org.jetbrains.annotations.Nullable;

public interface OCPsiFile extends PsiFile {
  @Nullable OCLanguageKind getKind();
}
