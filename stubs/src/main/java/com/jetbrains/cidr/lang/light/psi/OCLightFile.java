// Stand-in for the C/C++ language engine's OCLightFile: the file the light (preprocessor-level) parser builds.
package com.jetbrains.cidr.lang.light.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.psi.FileViewProvider;
import com.jetbrains.cidr.lang.OCLanguage;
import org.jetbrains.annotations.NotNull;

public class OCLightFile extends PsiFileBase {
  public OCLightFile(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, OCLanguage.getInstance());
  }
}
