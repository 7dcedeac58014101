// Stand-in for the C/C++ language engine's OCLocalizedString: one key/value entry of a strings table.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface OCLocalizedString extends PsiElement {
  @Nullable String getName();

  @Nullable String getKey();

  @Nullable String getValue();
}
